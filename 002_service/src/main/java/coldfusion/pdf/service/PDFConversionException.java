package coldfusion.pdf.service;

/**
 * Exception class to handle all the PDFConversion exceptions
 */
public class PDFConversionException extends Exception{
	private static final long serialVersionUID = 1L;
	
	private int errorCode;
	private String description;
	private String stackTraceString;
	private StackTraceElement[] stackTrace;

	/**
	 * 
	 * @param errorCode to be sent to the client
	 * @param description about the error
	 */
	public PDFConversionException(int errorCode, String description) {
		this.errorCode = errorCode;
		this.description = description;
	}
	
	/**
	 * 
	 * @param errorCode to be sent to the client
	 * @param description about the error
	 * @param stackTrace StackTraceElement
	 */
	public PDFConversionException(int errorCode, String description, StackTraceElement[] stackTrace) {
		// Only this constructor builds the stack trace string; after the two-argument constructor
		// getStackTraceString() returns null.
		this.errorCode = errorCode;
		this.description = description;
		this.stackTrace = stackTrace;
		buildStackTraceString();
	}
	
	/**
	 * 
	 * @return returns the error code
	 */
	public int getErrorCode() {
		return errorCode;
	}
	
	/**
	 * 
	 * @return returns the error description
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Joins the frames into one line: the first frame and a space, then " at " before each later
	 * frame. Frames A and B give "A  at B". A null or empty array leaves the string null.
	 */
	private void buildStackTraceString() {
		if(stackTrace!=null && stackTrace.length > 0)
		{
			stackTraceString = new String("");
			stackTraceString = stackTraceString + this.stackTrace[0].toString()  + " ";
			for (int i = 1; i < this.stackTrace.length; i++) {	
				stackTraceString = stackTraceString + " at " + stackTrace[i].toString();
			}
		}
	}
	
	public String getStackTraceString()
	{
		return stackTraceString;
	}
}
