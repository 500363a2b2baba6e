import java.io.Serializable;

/**
 * The PandaCommander class is a utility class designed to make it easy for the
 * server to send a series of packet instructions to commander.py.  By
 * and large, most of the methods are static and thus no initialization is
 * required.  These methods take in input such as a command and string, and
 * return properly packed strings of characters that commander.py can parse
 * into commands for Panda3D to execute.
 * 
 */
public class PandaCommander implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	// Character identifiers on what the packets are going to do
	private static final char PACKET_FUCTION = 1;
	/**
	 * These codes, including PACKET_FUCTION above, are written as the first char of every packet.
	 */
	private static final char PACKET_LOAD = 2;
	private static final char PACKET_DELETE = 3;
	private static final char PACKET_STORE = 4;
	
	// Character identifiers for the arguments in the packets
	public static final short VAR_STRING = 1;
	/**
	 * An argument type code is written as one char just before each argument's length.
	 */
	public static final short VAR_INT = 2;
	public static final short VAR_FLOAT = 3;
	public static final short VAR_NODEPATH = 4;
	
	// Character identifiers for the model type to load
	public static final short LOAD_ACTOR = 1;
    /**
     * Only ComposeLoadPacket and ComposeAnimLoadPacket write these, as the char after PACKET_LOAD.
     */
    public static final short LOAD_ANIMATION = 2;
    public static final short LOAD_SOUND = 3;
    public static final short LOAD_TEXTURE = 4;
    public static final short LOAD_PARTICLE = 5;
    public static final short LOAD_MODEL = 6;
	
    // Flag to use with the PackFunctionPacket methods
    private String target;
    private String payload;
    private int argCount = 0;
    /**
     * This decides which End method returns a packet. The other one returns null.
     */
    private boolean storePacket = false;
	
    /**
     * Package-private, so instances can be created only inside this package. The static Compose
     * methods need no instance.
     */
    PandaCommander() {
    	
    }
    
	/**
	 * Creates a DIY function packet template.  Use this if you wish to create
     * packets that will be sent to panda.
     * 
     * A function packet represents instructions for the server to have the
     * client execute a particular function.
     * 
     * To use, create a PandaCommander object, and then call StartFunctionPacket.
     * Pass into it a string reference ID for which object the function will be
     * performed on, and a string of the function name to perform.  Next, call
     * PrepareArg exactly the number of times as there are arguments, each time 
     * passing into it a character identifier for the type of data, and a string
     * value.  Next, call EndFunctionPacket, which will return a string
     * representing an encoded packet.  Send this packet, without additional
     * encoding, through your ServerChannel to the target client.
	 */
	public void StartFunctionPacket(String name, String func) {
		target = String.valueOf((char)name.length()) + name +
				 			String.valueOf((char)func.length()) + func;
		// The payload and count are reset, so one instance can build several packets in sequence.
		payload = "";
		argCount = 0;
		storePacket = false;
	}
	
	/**
	 * Creates a DIY store packet template.  Use this if you wish to create
     * packets that will be sent to panda.
     * 
     * A store packet represents a request to store a return value of a
     * function operation into a variable named storeName.  Use this packet to
     * execute your own Panda functions.  If successful, Panda will store a
     * reference to the result of the function, accessible from-thereon by the
     * name referred to as storeName.
     * 
     * To use, create a PandaCommander object, and then call StartStorePacket.
     * Pass into it a string reference ID for which object the function will be
     * performed on, a string of the function name to perform, and a variable
     * storeName for Panda to store the result as under a certain name.
     * Next, call PrepareArg exactly the number of times as there are args, each
     * time passing into it a character identifier for the type of data, and a 
     * string value.  Next, call EndStorePacket, which will return a string
     * representing an encoded reply packet.  Send this packet, without
     * additional encoding, through your ServerChannel to the target client.
     * 
	 */
	public void StartStorePacket(String name, String func, String storageName) {
		// The store name is written first, ahead of the object name and function name.
		target = String.valueOf((char)storageName.length()) + storageName +
	                        String.valueOf((char)name.length()) + name +
				 			String.valueOf((char)func.length()) + func;
		payload = "";
		argCount = 0;
		storePacket = true;
	}
	
	/**
	 * Prepares a function argument for FunctionPacket.  You cannot call this by
	 * itself, since this method belongs to an incomplete sequence of actions by
	 * FunctionPacket.  To use, use StartFunctionPacket.
	 * @param argType The character identifier for the data type
	 * @param arg The string value of the arg
	 */
	public void PrepareArg(short argType, String arg) {
		payload = AddArgTo(payload, argType, arg);
		// argCount counts PrepareArg calls. EndFunctionPacket and EndStorePacket write it as one
		// char, so it must match the arguments appended.
		argCount++;
	}
	/**
	 * Sends a completed FunctionPacket.  You cannot call this by itself, since
     * this method belongs to an incomplete sequence of actions by
     * FunctionPacket.  To use, use StartFunctionPacket and PrepareArg.
	 */
	public String EndFunctionPacket() {
		// This returns null if the last Start call was StartStorePacket. The layout is code,
		// target, argument count, then arguments.
		if(!storePacket)
			return String.valueOf(PACKET_FUCTION) + target + String.valueOf((char)argCount) + payload;
		return null;
	}
	
	/**
	 * Sends a completed StorePacket.  You cannot call this by itself, since
     * this method belongs to an incomplete sequence of actions by
     * StorePacket.  To use, use StartStorePacket and PrepareArg.  Note
     * that you must pass in the storeName again In the arguments for this
     * function.
	 */
	public String EndStorePacket(String storeName) {
		// The storeName parameter is not read. The name written is the one given to
		// StartStorePacket.
		if(storePacket)
	    return String.valueOf(PACKET_STORE) + target + String.valueOf((char)argCount) + payload;
		return null;
	}
	
	/**
	 * Helper method used to pack a function argument into a payload string
	 * @param payload The payload string that the argument will be packed to 
	 * @param argType The character identifier for the data type
	 * @param arg The string value of the arg
	 * @return The payload string
	 */
	 private static String AddArgTo(String payload, short argType, String arg) {
		 return payload + String.valueOf((char)argType) + String.valueOf((char)arg.length()) + arg;
	 }
	
	/**
	 * Creates an immediately complete function packet without any arguments.
	 * Useful for calling methods that do not receive any arguments.  Send the
	 * return value of this function, without additional encoding, through your
     * ServerChannel to the target client.
	 * @param name The target object to call the function from
	 * @param func The name of the function to call
	 * @return A complete FunctionPacket. You may add any additional args you
	 * want, but - You must increment the argCount (a 1 byte char surrounded by
	 * single quotes) after the length of the argument.
	 */
	public static String ComposeFunctionPacketWithoutArgs(String name, String func) {
		// The trailing char 0 is the argument count, so the packet declares no arguments.
		String payload = String.valueOf((char)name.length()) + name +
				 	   String.valueOf((char)func.length()) + func +
				 		   	 String.valueOf((char)0);
	    return PACKET_FUCTION + payload;
	}
	
	/**
	 * Creates an immediately complete store packet without any arguments.
	 * Useful for calling methods that do not receive any arguments.  Send the
     * return value of this function, without additional encoding, through your
     * ServerChannel to the target client.
	 * @param name The target object to call the function from
	 * @param func The name of the function to call
	 * @param storeName The variable name to store the return value of this
	 * function execution.
	 * @return A complete StorePacket. You may add any additional args you
	 * want, but - You must increment the argCount (a 1 byte char surrounded by
	 * single quotes) after the length of the argument.
	 */
	public static String ComposeStorePacketWithoutArgs(String name, String func, String storeName) {
		String payload = String.valueOf((char)name.length()) + name +
				 	   String.valueOf((char)func.length()) + func +	 		   
				 		   	 String.valueOf((char)0);
	    // The char code is concatenated with a String, so it is appended as a character, not added
	    // as a number. The store name precedes the object name.
	    return PACKET_STORE + String.valueOf((char)storeName.length()) + storeName + payload;
	}
	
	/**
	 * Creates an immediately complete function packet with any of the arguments
	 * included.  Useful for calling methods that receive arguments.
	 * Send the return value of this function, without additional encoding,
     * through your ServerChannel to the target client.
	 * @param name The target object to call the function from
	 * @param func The name of the function to call
	 * @param numArgs The number of arguments
	 * @param argTypes The value types of the arguments as a character array
	 * @param args The arguments as a string list.
	 * @return A complete FunctionPacket.
	 */
	public static String ComposeFunctionPacketWithArgs(String name, String func, short numArgs, short[] argTypes, String[] args) {
		String payload = String.valueOf((char)name.length()) + name +
				 	   String.valueOf((char)func.length()) + func +
				 	   String.valueOf((char)numArgs);
		// numArgs is written as given, not taken from the arrays. Both arrays need at least
		// numArgs entries, or indexing throws.
		for (short i = 0; i < numArgs; i++)
			payload = AddArgTo(payload, argTypes[i], args[i]);
	    return PACKET_FUCTION + payload;
	}
	
	/**
	 * Creates an immediately complete store packet with any of the arguments
	 * included.  Useful for calling methods that receive arguments.
     * Send the return value of this function, without additional encoding,
     * through your ServerChannel to the target client.
     * @param name The target object to call the function from
	 * @param func The name of the function to call
	 * @param numArgs The number of arguments
	 * @param argTypes The value types of the arguments as a character array
	 * @param args The arguments as a string list.
	 * @param storeName The variable name to store the return value of this
	 * function execution.
	 * @return A complete StorePacket.
	 */
	public static String ComposeStorePacketWithArgs(String name, String func, short numArgs, short[] argTypes, String[] args, String storeName) {
		String payload = String.valueOf((char)name.length()) + name +
				 	   String.valueOf((char)func.length()) + func +
				 	   String.valueOf((char)numArgs);
		for (short i = 0; i < numArgs; i++)
			payload = AddArgTo(payload, argTypes[i], args[i]);
	    return PACKET_STORE + String.valueOf((char)storeName.length()) + storeName + payload;
	}
	
	/**
     * Loads a particular model for use by Panda by passing a data type 
     * identifier, the alias to assign to the model as such, and the file path
     * for Panda to actually load.
     * 
     * Send the return value of this function, without additional encoding,
     * through your ServerChannel to the target client.
	 * @param name The aliased name of the model for easy reference, or the name
	 * of the texture to be bound to a model, in the case of animations
	 * @param path The file path to load the model, texture, or sound from
	 * @param loadType One of the constants with the LOAD_ prefix
	 * to determine what type of data is being loaded
	 * @return A complete LoadPacket.
	 */
	public static String ComposeLoadPacket(String name, String path, short loadType) {
		// LOAD_ANIMATION returns null here, because an animation also needs an alias that only
		// ComposeAnimLoadPacket writes.
		if(loadType != LOAD_ANIMATION)
			return PACKET_LOAD + String.valueOf((char)loadType) +
				String.valueOf((char)name.length()) + name + 
				String.valueOf((char)path.length()) + path;
		return null; //Use ComposeAnimLoadPacket instead
	}
	
	/**
	 * Specifically loads an animation for a model and binds it to an alias
	 * 
	 * Send the return value of this function, without additional encoding,
     * through your ServerChannel to the target client.
	 * @param name The alias that the model will be loaded as
	 * @param path The path to the file name to load
	 * @param anim The alias of the animation to bind to
	 * @return A complete LoadPacket.
	*/
	public static String ComposeAnimLoadPacket(String name, String path, String anim) {
		// The animation alias follows the path as a third length-prefixed string.
		return PACKET_LOAD + String.valueOf((char)LOAD_ANIMATION) +
				String.valueOf((char)name.length()) + name +
				String.valueOf((char)path.length()) + path +
				String.valueOf((char)anim.length()) + anim;
	}
	
	/**
	 * Deletes a nodePath or an object reference
	 * 
	 * Send the return value of this function, without additional encoding,
     * through your ServerChannel to the target client.
	 * @param name The name of the nodePath to delete or name of the object
	 * to remove
	 * @param isNodePath True if you are deleting a nodePath instead of an object
	 * reference
	 * @return A complete DeletePacket.
	*/
	public static String ComposeDeletePacket(String name, boolean isNodePath) {
		int b = 0;
		// The node-path flag is sent as char 1 for a node path and char 0 for an object reference.
		if(isNodePath) b = 1;
		return PACKET_DELETE + String.valueOf((char)b) + String.valueOf((char)name.length()) + name;
	}
}
