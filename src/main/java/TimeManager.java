public class TimeManager {
	static boolean init = false;    // is initialized
	static long    upTime;          // start time

	TimeManager() {
		if ( !init ) {
			// initialize time manager
			init = true;

			// record start time
			upTime = System.currentTimeMillis();
		}
	}
	
	static String getTimeStamp() {
		String ans = Long.toString(System.currentTimeMillis() - upTime) + 
						Character.toString( (char) 1);
		
		return ans;
	}
}
