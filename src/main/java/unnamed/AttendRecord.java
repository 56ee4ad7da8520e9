/*
 * Plain serializable holder of one failed attendance check. The fixed serialVersionUID lets
 * serialized copies still be read after changes to the class that keep its fields compatible.
 */
package unnamed;

import java.io.Serializable;

/**
 * An attendance check that could not reach the server, kept in log.sqlite to be sent again.
 */
public class AttendRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    public int lectureNo;
    public int classNo;
    public int checkMode;
    public int lectureWeek;
    public String checkType;
    public String bluetoothMac;
    public String errDate;
    public String lectureName;
    public String roomCode;
    public String roomName;
    public String userId;
    public String userNo;
    public String customerCode;
}
