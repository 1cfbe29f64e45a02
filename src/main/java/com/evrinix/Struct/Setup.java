/*
 * Game-wide settings kept as mutable statics that any code can change at run time;
 * numRequestForLevel is the per-level question count that UserClassifica uses to turn scores into
 * percentages.
 */
package com.evrinix.Struct;

public class Setup {
	public static int numRequestForLevel = 10;
	public static int answerTime = 15;
    public static int answerTimeBuy = 30;
    public static int maxLifes = 10;
    public static int timeForNewLife = 1800;
    public static int freeLevel = 10;
    public static int maxAnswerDoubleTime = 100;
    public static String regulations = "";
    public static int maxLevels = 106;
}
