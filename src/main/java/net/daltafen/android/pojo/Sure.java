package net.daltafen.android.pojo;

/**
 * Plain value holder for one surah: fields are set only in the constructor and read through
 * getters, so an instance never changes after creation.
 */
public class Sure {
	private int no;
	private String name;
	private int ayetNum;
	private int nuzulNo;
	private int abcNo;
	
	/**
	 * Constructor
	 * 
	 * @param surahNumber Surah number
	 * @param surahName Surah name
	 * @param ayetNum Total verse numbers in the surah
	 * @param nuzulNo Revelation order
	 * @param abcNo Alphabetical order
	 */
	public Sure(int surahNumber, String surahName, int ayetNum, int nuzulNo, int abcNo) {
		this.no = surahNumber;
		this.name = surahName;
		this.ayetNum = ayetNum;
		this.nuzulNo = nuzulNo;
		this.abcNo = abcNo;
	}

	public int getNo() {
		return no;
	}

	public String getName() {
		return name;
	}
	
	public int getAyetNum() {
		return ayetNum;
	}

	public int getNuzulNo() {
		return nuzulNo;
	}
	
	public int getAbcNo() {
		return abcNo;
	}

}
