/*
 * One leaderboard entry holding a username, status, completed level and scores. The two percentage
 * methods divide the scores by Setup.numRequestForLevel.
 */
package com.evrinix.Struct;

public class UserClassifica {
	private String userName = "";
	private int status = 0;
	private int lastLevelComplete = 0;

    public float totalAverageScore = 0;
    public int scoreLastLevel = 0;
    public int totalScore = 0;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getLastLevelComplete() {
		return lastLevelComplete;
	}

	public void setLastLevelComplete(int lastLevelComplete) {
		this.lastLevelComplete = lastLevelComplete;
	}

    public int getScoreLastLevel() {
        return scoreLastLevel;
    }

    public void setScoreLastLevel(int scoreLastLevel) {
        this.scoreLastLevel = scoreLastLevel;
    }

    public int getTotalScore() {
        return totalScore;
    }

    public void setTotalScore(int totalScore) {
        this.totalScore = totalScore;
    }

    /**
     * Gives totalScore as a percentage of lastLevelComplete times numRequestForLevel. Example: 45
     * over 5 levels of 10 questions gives 4500 / 50 = 90.0. Zero completed levels returns 0
     * instead of dividing by zero.
     */
    public double getTotalScorePerc(){
        if (this.lastLevelComplete == 0)
            return 0;
        return (this.totalScore*100.0)/((double) this.lastLevelComplete*Setup.numRequestForLevel);
    }

    /**
     * Integer percentage of totalScore minus scoreLastLevel over one level, truncated by integer
     * division. Example: 45 - 38 = 7, and 700 / 10 gives 70. A numRequestForLevel of 0 would throw
     * ArithmeticException.
     */
    public int getScoreLastLevelPerc(){

        return ((this.totalScore-this.scoreLastLevel)*100)/Setup.numRequestForLevel;
    }

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	
}
