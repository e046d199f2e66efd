package net.daltafen.android.utils;

import java.util.regex.Pattern;

/**
 * Arapça harfleri ve harekeleri için yardımcı araçlar.
 */
public class EnvArabicHelper {
    // Ayet sonu işareti
    public static final char
            END_OF_AYET = '\u06dd';

    /**
     * Aramada yok sayılan Arapça işaretler.
     */
    public static final char[] ARABIC_DIACRITICS = {
            // FATHATAN
            '\u064b',
            // DAMMATAN
            '\u064c',
            // KASRATAN
            '\u064d',
            // FATHA
            '\u064e',
            // DAMMA
            '\u064f',
            // KASRA
            '\u0650',
            // SHADDA
            '\u0651',
            // SUKUN
            '\u0652',
            // SUBSCRIPT ALEF
            '\u0656',
            // SUPERSCRIPT ALEF
            '\u0670',
            END_OF_AYET
    };

    /**
     * Both come from one character class. CLEAR_REGEX removes runs of one or more marks.
     * SEARCH_REGEX allows zero or more marks between letters.
     */
    public static final String CLEAR_REGEX;
    public static final String SEARCH_REGEX;

    static {
        // The marks go into the [ ] class unescaped. None of them is ], \, ^ or -, so the class
        // stays valid.
        StringBuilder buff = new StringBuilder("[");
        for (char c : ARABIC_DIACRITICS) {
            buff.append(c);
        }
        buff.append("]");

        CLEAR_REGEX = buff.toString() + "+";
        SEARCH_REGEX = buff.toString() + "*";
    }

    /**
     * Arapça metindeki harekeleri ve ayet sonu işaretini siler.
     * <p/>
     * Null veya boş içerik olduğu gibi döndürülür.
     *
     * @param subject Temizlenecek <em>içerik.</em>
     */
    public static String clearDiacritics(String subject) {
        if (subject == null || subject.length() <= 0) {
            return subject;
        } else {
            // Only the listed marks and the end-of-ayet sign are removed. Letters are left
            // untouched.
            return subject.replaceAll(CLEAR_REGEX, "");
        }
    }

    /**
     * Kullanıcıya kendi yazdığı harflerin yanında Arapça işaretleri yazmasını istemediğimiz için,
     * harflerin arasına bu işaretleri kabul eden bir desen koyar.
     *
     * @param word Aranacak sözcük.
     * @return Harekeler yok sayılarak arama yapan düzenli ifade.
     */
    public static String generateSearchPattern(String word) {

        // A null word throws NullPointerException. An empty word gives an empty pattern.
        if (word.length() == 0) {
            return "";
        }

        StringBuilder buff = new StringBuilder();
        for (int i = 0; i < word.length(); i++) {
            // Each letter is quoted, so regex metacharacters in word are matched literally.
            buff.append(Pattern.quote(String.valueOf(word.charAt(i))));
            buff.append(SEARCH_REGEX);
        }

        // The trailing SEARCH_REGEX is dropped so the pattern ends on the last letter, e.g. "ab"
        // becomes "a[...]*b".
        return buff.substring(0, buff.length() - SEARCH_REGEX.length());
    }

    /**
     * @return Arapça harfle (isteğe bağlı bir boşluktan sonra) başlayan metni eşleyen desen.
     */
    public static Pattern arabicCharacterPattern() {
        // A new Pattern is compiled on every call. Callers matching repeatedly should keep the
        // result.
        return Pattern.compile("^( ?([\\u0600-\\u06ff]|[\\u0750-\\u077f]|[\\ufb50-\\ufc3f]|[\\ufe70-\\ufefc]|" +
                "[\\u06de]|[\\u060a-\\u060d])).*$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /**
     * @return Bir veya daha fazla ardışık Arapça harfi eşleyen desen.
     */
    public static Pattern arabicLettersPattern() {
        return Pattern.compile("([\\u0600-\\u06ff]|[\\u0750-\\u077f]|[\\ufb50-\\ufc3f]|[\\ufe70-\\ufefc]|" +
                "[\\u06de]|[\\u060a-\\u060d])+", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    public static Pattern arabicPhrasePattern() {
        // The first character must be Arabic, followed by one or more Arabic characters or spaces,
        // so a match is at least two characters long.
        return Pattern.compile("[\\u0600-\\u06ff\\u0750-\\u077f\\ufb50-\\ufc3f\\ufe70-\\ufefc\\u06de\\u060a-\\u060d]{1}" +
                "[\\u0600-\\u06ff\\u0750-\\u077f\\ufb50-\\ufc3f\\ufe70-\\ufefc\\u06de\\u060a-\\u060d ]+",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }
}
