// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public class AbstractArrow extends Entity implements Projectile {
    private ProjectileSource shooter;

    @Override
    public ProjectileSource getShooter() { return shooter; }
    public void setShooter(ProjectileSource shooter) { this.shooter = shooter; }
}
