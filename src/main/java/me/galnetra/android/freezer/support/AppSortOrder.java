package me.galnetra.android.freezer.support;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.Comparator;

import me.galnetra.android.freezer.data.AppItem;

/**
 * Order of the app lists: by section letter ("#" first), then by label, Chinese characters read
 * as their pinyin.
 */
public class AppSortOrder {

  /**
   * One shared output format, set up once in the static block below before any call can read it.
   */
  private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

  static {
    FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
    FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
  }

  /**
   * The section decides first; only within the same section are labels compared, and case is
   * ignored there, so "Beta" and "beta" compare equal.
   */
  private static final Comparator<AppItem> COMPARATOR = new Comparator<AppItem>() {
    @Override
    public int compare(AppItem a, AppItem b) {
      int bySection = a.getFirstChar().compareTo(b.getFirstChar());
      return bySection != 0 ? bySection : a.getPinyin().compareToIgnoreCase(b.getPinyin());
    }
  };

  /**
   * Each Chinese character becomes its first pinyin reading (lower case, no tone); every other
   * character is kept. Example: "微信 2" gives "weixin 2".
   */
  public static String toPinyin(String text) {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // Stays null when the call throws, so the character is then appended unchanged.
      String[] readings = null;
      try {
        readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
      } catch (BadHanyuPinyinOutputFormatCombination e) {
        // the format above is a valid combination
      }
      // Characters with no reading, such as Latin letters, digits and spaces, give null or an
      // empty array and are kept as they are.
      if (readings != null && readings.length > 0) {
        // A character with several readings always gets the first one.
        builder.append(readings[0]);
      } else {
        builder.append(c);
      }
    }
    return builder.toString();
  }

  public static Comparator<AppItem> comparator() {
    return COMPARATOR;
  }
}
