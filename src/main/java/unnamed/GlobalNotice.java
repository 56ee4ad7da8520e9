/*
 * Plain holder of one notice; the dates stay as text and are not parsed here.
 */
package unnamed;

/**
 * One global notice from the server, with its dates as yyyyMMddHHmmss.
 */
public class GlobalNotice {
    public String title;
    public String contents;
    public String notifyNo;
    public String startDate;
    public String endDate;
}
