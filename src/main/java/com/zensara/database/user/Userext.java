/*
 * Plain record of a user's rewardPoint and contribution values.
 */
package com.zensara.database.user;

public class Userext {
	public int rewardPoint;
	public int contribution;
}
