package com.quabelia.psgn;

/**
 * The achievement calls, reached through {@link PSGN#Achievements}.
 */
public interface Achievements {
    public void unlock(String achievementId);

    public void showAchievements();
}
