/*
 * Holds the settings of one LED as plain mutable fields with getters and setters, alongside enums
 * for LED identifiers, colors and control modes.
 */
package pelvatia.kdc.sdk;

public class KDCLedState {
	
	public enum LEDId {		
		LED_POWER,
		LED_PROCESS_1,
		LED_PROCESS_2,
		LED_PROCESS_3,
		LED_PROCESS_4,
		LED_PROCESS_5,
		LED_BT_CONNECT
		};
	
	public enum LEDColor {
		RED, GREEN, BLUE, CUSTOM
	};
	
	public enum LEDControlMode {
		LED_CONTROL_MODE0, 
		LED_CONTROL_MODE1, 
		LED_CONTROL_MODE2; 
		
		/**
		 * Looks up the mode by ordinal, e.g. 1 gives LED_CONTROL_MODE1, and returns null for any
		 * value outside 0 to 2.
		 */
		public static LEDControlMode GetMode(int mode) 
		{
			LEDControlMode findMode = null;
			LEDControlMode allModes[] = LEDControlMode.values();
			
			for (LEDControlMode tmp : allModes) {
				if (tmp.ordinal() == mode) {
					findMode = tmp;
					break;
				}
			}
			
			return findMode;
		}
	}
	
	/* LEDId */
	private LEDId id;
	/* On/Off state */
	private boolean on;
	/* Brightness */
	private int brightness;
	/* Color */
	private LEDColor color;
	/* RGB value */
	private int rgb;
	
	
	public KDCLedState(LEDId id) {
		this.id = id;
		// The color defaults to RED, while on, brightness and rgb start as false and zero.
		this.color = LEDColor.RED;
	}

	public LEDId getId() {
		return id;
	}

	public boolean isOn() {
		return on;
	}

	public void setOn(boolean on) {
		this.on = on;
	}

	public int getBrightness() {
		return brightness;
	}

	public void setBrightness(int brightness) {
		// Only the low 8 bits are kept, so 300 becomes 44 and -1 becomes 255.
		this.brightness = brightness & 0xff;
	}

	public LEDColor getColor() {
		return color;
	}

	public void setColor(LEDColor color) {
		this.color = color;
	}

	public int getRgb() {
		return rgb;
	}

	public void setRgb(int rgb) {
		this.rgb = rgb;
	}
	
}
