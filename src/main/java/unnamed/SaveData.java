/*
 * Holds the profile statistics and achievement flags, and turns them into and out of the fixed
 * binary layout of the profile record. read and write must keep the same order: 23 ints mode by
 * mode (Time Attack has five, with no bonus), then 15 booleans.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The statistics of each mode and the 15 achievements. Per mode: best score, games won (hits) and
 * lost (misses), the count and sum of the scores for the average, and the bonus (none in Time
 * Attack).
 */
public final class SaveData {

	public int challengeScore, challengeHits, challengeMisses, challengeCount, challengeSum, challengeBonus;

	public int singleScore, singleHits, singleMisses, singleCount, singleSum, singleBonus;

	public int timeAttackScore, timeAttackHits, timeAttackMisses, timeAttackCount, timeAttackSum;

	public int hardcoreScore, hardcoreHits, hardcoreMisses, hardcoreCount, hardcoreSum, hardcoreBonus;

	public boolean[] achievements = new boolean[15];

	void read(DataInputStream in) throws IOException {
		// 23 is 6 + 6 + 5 + 6. Every int is read before any field is assigned, so a short record
		// throws EOFException here and leaves all int fields unchanged. A record that ends inside
		// the booleans can still update only some achievements.
		int[] v = new int[23];
		for (int i = 0; i < v.length; ++i) {
			v[i] = in.readInt();
		}
		challengeScore = v[0]; challengeHits = v[1]; challengeMisses = v[2]; challengeCount = v[3]; challengeSum = v[4]; challengeBonus = v[5];
		singleScore = v[6]; singleHits = v[7]; singleMisses = v[8]; singleCount = v[9]; singleSum = v[10]; singleBonus = v[11];
		timeAttackScore = v[12]; timeAttackHits = v[13]; timeAttackMisses = v[14]; timeAttackCount = v[15]; timeAttackSum = v[16];
		hardcoreScore = v[17]; hardcoreHits = v[18]; hardcoreMisses = v[19]; hardcoreCount = v[20]; hardcoreSum = v[21]; hardcoreBonus = v[22];
		for (int i = 0; i < 15; ++i) {
			achievements[i] = in.readBoolean();
		}
	}

	void write(DataOutputStream out) throws IOException {
		// This order must match the assignments in read. A new field means changing both methods
		// and the count 23, or records in the old layout are misread.
		int[] v = {
				challengeScore, challengeHits, challengeMisses, challengeCount, challengeSum, challengeBonus,
				singleScore, singleHits, singleMisses, singleCount, singleSum, singleBonus,
				timeAttackScore, timeAttackHits, timeAttackMisses, timeAttackCount, timeAttackSum,
				hardcoreScore, hardcoreHits, hardcoreMisses, hardcoreCount, hardcoreSum, hardcoreBonus };
		for (int i = 0; i < v.length; ++i) {
			out.writeInt(v[i]);
		}
		// writeBoolean writes one byte, so a record is 23 × 4 + 15 = 107 bytes.
		for (int i = 0; i < 15; ++i) {
			out.writeBoolean(achievements[i]);
		}
	}
}
