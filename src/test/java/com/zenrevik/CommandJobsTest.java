package com.zenrevik;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 1 to 16: the /hg commands. */
class CommandJobsTest extends PluginTest {

    @Test
    void helpListsTheCommandsAndTheAdminLineOnlyForAdmins() {
        Player p = server.join("p");
        run(p, "hg");
        run(admin, "hg nonsense");
        assertTrue(said(p).contains("/hg join - join the waiting lobby"));
        assertTrue(said(p).contains("/hg stats [player] - your stats"));
        assertFalse(said(p).contains("/hg start|stop"));
        assertTrue(said(admin).contains("/hg start|stop [arena], /hg setlobby, /hg reload, /hg arena ..."));
    }
}
