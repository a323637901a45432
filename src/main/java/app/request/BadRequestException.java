package app.request;

/**
 * An exception that indicates a bad or unsupported request.
 * */
public final class BadRequestException extends ProtocolException {

	/**
	 * Exposes the package-private base constructor to callers outside app.request.
	 */
	public BadRequestException(int code, String message) {
		super(code, message);
	}
}
