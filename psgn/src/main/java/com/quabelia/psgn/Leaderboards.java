package com.quabelia.psgn;

/**
 * The leaderboard calls, reached through {@link PSGN#Leaderboards}.
 */
public interface Leaderboards {
    public void submitScore(String leaderboardId, int score);

    public void getLeaderboard(String leaderboardId, PSGNHandler callbackHandler);

    public void showLeaderboard(String leaderboardId);

    public void showAllLeaderboards();
}
