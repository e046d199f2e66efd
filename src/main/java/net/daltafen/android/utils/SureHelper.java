/*
 * Holds fixed tables about the sures. SURE_NAMES and AYET_COUNT_PER_SURE are indexed by sure
 * number minus one. CUZ_KEYS gives each cüz's first and last ayet as "sure.ayet" strings. A
 * private list of secde positions sits behind a single lookup method. Nothing here is computed or
 * changed at run time: callers read the public arrays directly and ask isSecdeAyet about one
 * position at a time.
 */
package net.daltafen.android.utils;

/**
 * Fixed facts about the sures: their names, their ayet counts, the first and last ayet of each
 * cüz and the secde ayets.
 */
public class SureHelper {

	/** Index = sure number - 1. */
	public static final String[] SURE_NAMES = new String[] {
			"Fatiha Suresi", "Bakara Suresi", "Al-i İmran Suresi", "Nisa Suresi", "Maide Suresi",
			"Enam Suresi", "Araf Suresi", "Enfal Suresi", "Tevbe Suresi", "Yunus Suresi",
			"Hud Suresi", "Yusuf Suresi", "Rad Suresi", "İbrahim Suresi", "Hicr Suresi",
			"Nahl Suresi", "İsra Suresi", "Kehf Suresi", "Meryem Suresi", "Taha Suresi",
			"Enbiya Suresi", "Hac Suresi", "Müminun Suresi", "Nur Suresi", "Furkan Suresi",
			"Şuara Suresi", "Neml Suresi", "Kasas Suresi", "Ankebut Suresi", "Rum Suresi",
			"Lokman Suresi", "Secde Suresi", "Ahzab Suresi", "Sebe Suresi", "Fatır Suresi",
			"Yasin Suresi", "Saffat Suresi", "Sad Suresi", "Zümer Suresi", "Mümin Suresi",
			"Fussilet Suresi", "Şura Suresi", "Zuhruf Suresi", "Duhan Suresi", "Casiye Suresi",
			"Ahkaf Suresi", "Muhammed Suresi", "Fetih Suresi", "Hucurat Suresi", "Kaf Suresi",
			"Zariyat Suresi", "Tur Suresi", "Necm Suresi", "Kamer Suresi", "Rahman Suresi",
			"Vakıa Suresi", "Hadid Suresi", "Mücadele Suresi", "Haşr Suresi", "Mümtehine Suresi",
			"Saf Suresi", "Cuma Suresi", "Münafikun Suresi", "Tegabun Suresi", "Talak Suresi",
			"Tahrim Suresi", "Mülk Suresi", "Kalem Suresi", "Hakka Suresi", "Mearic Suresi",
			"Nuh Suresi", "Cin Suresi", "Müzzemmil Suresi", "Müddessir Suresi", "Kıyamet Suresi",
			"İnsan Suresi", "Mürselat Suresi", "Nebe Suresi", "Naziat Suresi", "Abese Suresi",
			"Tekvir Suresi", "İnfitar Suresi", "Mutaffifin Suresi", "İnşikak Suresi", "Buruc Suresi",
			"Tarık Suresi", "Ala Suresi", "Gaşiye Suresi", "Fecr Suresi", "Beled Suresi",
			"Şems Suresi", "Leyl Suresi", "Duha Suresi", "İnşirah Suresi", "Tin Suresi",
			"Alak Suresi", "Kadir Suresi", "Beyyine Suresi", "Zilzal Suresi", "Adiyat Suresi",
			"Karia Suresi", "Tekasür Suresi", "Asr Suresi", "Hümeze Suresi", "Fil Suresi",
			"Kureyş Suresi", "Maun Suresi", "Kevser Suresi", "Kafirun Suresi", "Nasr Suresi",
			"Tebbet Suresi", "İhlas Suresi", "Felak Suresi", "Nas Suresi"
	};

	/** Index = sure number - 1; the counts add up to 6236. */
	public static final int[] AYET_COUNT_PER_SURE = new int[] {
			7, 286, 200, 176, 120, 165, 206, 75, 129, 109, 123, 111, 43, 52, 99, 128,
			111, 110, 98, 135, 112, 78, 118, 64, 77, 227, 93, 88, 69, 60, 34, 30,
			73, 54, 45, 83, 182, 88, 75, 85, 54, 53, 89, 59, 37, 35, 38, 29,
			18, 45, 60, 49, 62, 55, 78, 96, 29, 22, 24, 13, 14, 11, 11, 18,
			12, 12, 30, 52, 52, 44, 28, 28, 20, 56, 40, 31, 50, 40, 46, 42,
			29, 19, 36, 25, 22, 17, 19, 26, 30, 20, 15, 21, 11, 8, 8, 19,
			5, 8, 8, 11, 11, 8, 3, 9, 5, 4, 7, 3, 6, 3, 5, 4,
			5, 6
	};

	/** One row per cüz: its first and its last ayet id, both inclusive. */
	public static final String[][] CUZ_KEYS = new String[][] {
			{ "1.1", "2.141" }, { "2.142", "2.252" }, { "2.253", "3.92" }, { "3.93", "4.23" }, { "4.24", "4.147" },
			{ "4.148", "5.81" }, { "5.82", "6.110" }, { "6.111", "7.87" }, { "7.88", "8.40" }, { "8.41", "9.92" },
			{ "9.93", "11.5" }, { "11.6", "12.52" }, { "12.53", "14.52" }, { "15.1", "16.128" }, { "17.1", "18.74" },
			{ "18.75", "20.135" }, { "21.1", "22.78" }, { "23.1", "25.20" }, { "25.21", "27.55" }, { "27.56", "29.45" },
			{ "29.46", "33.30" }, { "33.31", "36.27" }, { "36.28", "39.31" }, { "39.32", "41.46" }, { "41.47", "45.37" },
			{ "46.1", "51.30" }, { "51.31", "57.29" }, { "58.1", "66.12" }, { "67.1", "77.50" }, { "78.1", "114.6" }
	};

	/**
	 * Each pair is {sure number, ayet number}, both 1-based, matching the numbers in the ids of
	 * CUZ_KEYS. The order of the pairs does not matter, because the lookup checks every one of
	 * them.
	 */
	private static final int[][] SECDE_AYETS = new int[][] {
			{ 7, 206 }, { 13, 15 }, { 16, 50 }, { 17, 109 }, { 19, 58 }, { 22, 18 }, { 25, 60 },
			{ 27, 26 }, { 32, 15 }, { 38, 24 }, { 41, 38 }, { 53, 62 }, { 84, 21 }, { 96, 19 }
	};

	/**
	 * Returns true only when both numbers match one pair. For example, (7, 206) is a secde ayet,
	 * while (7, 205) and (206, 7) are not. Out-of-range input, such as a sure of 0 or 115, finds
	 * no match and returns false rather than throwing.
	 */
	public static boolean isSecdeAyet(int sure, int ayet) {
		// A linear scan over fourteen pairs. It needs no sorted order, so a pair can be added
		// anywhere in the table.
		for (int[] secde : SECDE_AYETS) {
			if (secde[0] == sure && secde[1] == ayet) {
				return true;
			}
		}
		return false;
	}
}
