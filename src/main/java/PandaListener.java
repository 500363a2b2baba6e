import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The receiving side of {@link PandaCommander}: reads a function packet from the client and calls
 * the named public method with its arguments.
 */
public class PandaListener implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final char PACKET_FUCTION = 1;

	private transient String packet;
	private transient int pos;

	/**
	 * Returns true if the message was a function packet naming a public method of cls with as many
	 * parameters as it has arguments, and that method was called on target.
	 */
	public boolean ParseMessage(Object target, Class<?> cls, String msg) {
		Method method = null;
		Object[] args;
		try {
			if (msg.isEmpty() || msg.charAt(0) != PACKET_FUCTION)
				return false;
			packet = msg;
			pos = 1;
			NextString(); // the object name
			String func = NextString();
			args = new Object[packet.charAt(pos++)];
			for (int i = 0; i < args.length; i++) {
				char argType = packet.charAt(pos++);
				String arg = NextString();
				if (argType == PandaCommander.VAR_INT)
					args[i] = Integer.valueOf(arg);
				else if (argType == PandaCommander.VAR_FLOAT)
					args[i] = Float.valueOf(arg);
				else
					args[i] = arg;
			}
			for (Method m : cls.getMethods())
				if (m.getName().equals(func) && m.getParameterTypes().length == args.length)
					method = m;
		} catch (IndexOutOfBoundsException e) {
			return false;
		} catch (NumberFormatException e) {
			return false;
		}
		if (method == null)
			return false;
		try {
			method.invoke(target, args);
			return true;
		} catch (IllegalAccessException e) {
			return false;
		} catch (IllegalArgumentException e) {
			return false;
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException)
				throw (RuntimeException) e.getCause();
			throw new RuntimeException(e.getCause());
		}
	}

	// Reads a string written as its length in one char followed by its text
	private String NextString() {
		int len = packet.charAt(pos++);
		String s = packet.substring(pos, pos + len);
		pos += len;
		return s;
	}
}
