package health720.aircube.internet;

/**
 * Message codes for InternetMethods. Each request has a success/failure pair of consecutive
 * values, from 101 to 120.
 */
public class RequestCode {
	//sign up
	public final static int MSG_SIGN_UP_SUCCESS = 101;
	public final static int MSG_SIGN_UP_FAILED = 102;
	//request verify code
	public final static int MSG_REQUEST_VERIFY_CODE_SUCCESS = 103;
	public final static int MSG_REQUEST_VERIFY_CODE_FAILED = 104;
	// verify code
	public final static int MSG_VERIFY_CODE_SUCCESS = 105;
	public final static int MSG_VERIFY_CODE_FAILED = 106;
	// sign in
	public final static int MSG_SIGN_IN_SUCCESS = 107;
	public final static int MSG_SIGN_IN_FAILED = 108;
	// reset password
	public final static int MSG_RESET_PWD_SUCCESS = 109;
	public final static int MSG_RESET_PWD_FAILED = 110;
	// change email
	public final static int MSG_CHANGE_EMAIL_SUCCESS = 111;
	public final static int MSG_CHANGE_EMAIL_FAILED = 112;
	// register email can use or not
	public final static int MSG_EMAIL_EABLE = 113;
	public final static int MSG_EMAIL_UNEABLE = 114;
	//get cloud storage
	public final static int MSG_GET_FILE_LIST_SUCCESS = 115;
	public final static int MSG_GET_FILE_LIST_FAILED = 116;
	//create cloud sotrage for air cube
	public final static int MSG_CREATE_FILE_SUCCESS = 117;
	public final static int MSG_CREATE_FILE_FAILED = 118;
	//assign cloud sotrage to user from air cube
	public final static int MSG_ASSIGN_FILE_SUCCESS = 119;
	public final static int MSG_ASSIGN_FILE_FAILED = 120;
}
