/*
 * Models one BLE probe: it holds the probe's type number, serial and units code, and turns raw
 * reading bytes into display text. The UUID constants name the service and its characteristics.
 * The type number given to the constructor chooses both the label from toString and the packet
 * layout newReading parses. setModeData should run before newReading, because units starts at 0
 * ("mils") and it drives both the unit text and the Fahrenheit handling in the wet-bulb step.
 * Readings are little-endian IEEE floats followed by one byte per value giving its decimal places.
 */
package com.garrobex.yack_ble;

public class Probe {

	public static final String UUID_SERV = "5347aac0-fb94-11e2-a8e4-f23c91aec05e";
	public static final String UUID_probe_type = "5347aac1-fb94-11e2-a8e4-f23c91aec05e";
	public static final String UUID_probe_sn = "5347aac2-fb94-11e2-a8e4-f23c91aec05e";
	public static final String UUID_reading_enable = "5347aac6-fb94-11e2-a8e4-f23c91aec05e";
	public static final String UUID_reading = "5347aac7-fb94-11e2-a8e4-f23c91aec05e";
	public static final String UUID_modes = "5347aac8-fb94-11e2-a8e4-f23c91aec05e";
	public static final String UUID_reset_poweroff = "5347aad1-fb94-11e2-a8e4-f23c91aec05e";

	private int sn;
	/**
	 * Units code from the first mode byte; it indexes the units() table, and the value 5 ("F")
	 * makes calculateWetBulb convert to and from Celsius.
	 */
	private int units;

	/**
	 * Type code fixed at construction; it selects both the label and the packet layout, so it must
	 * match the probe actually sending data.
	 */
	private int number;
	
	public int getSn() {
		return sn;
	}
	public void setSn(int sn) {
		this.sn = sn;
	}
	public Probe(int number) {
		this.number=number;
	}
		
	/**
	 * Labels are not unique: 14 and 27 both give "FTS", 25 and 54 "DPM", 44 and 73 "UTG-M".
	 * Numbers with no case, such as 0 or 75, give "UNKNOWN".
	 */
	public String toString() {
		switch (number)
		{
		case 1: return "F"; 
		case 2: return "N"; 
		case 3: return "FN"; 
		case 4: return "FT"; 
		case 5: return "FS"; 
		case 6: return "NS"; 
		case 7: return "FNS"; 
		case 8: return "F0S"; 
		case 9: return "F45S"; 
		case 10: return "F90S"; 
		case 11: return "N0S"; 
		case 12: return "N45S"; 
		case 13: return "N90S"; 
		case 14: return "FTS"; 
		case 15: return "NTS"; 
		case 16: return "FNTS"; 
		case 17: return "FHS"; 
		case 18: return "NHS"; 
		case 19: return "FRS"; 
		case 20: return "NRS"; 
		case 21: return "FNRS"; 
		case 22: return "SPFS"; 
		case 23: return "NAS"; 
		case 24: return "AH"; 
		case 25: return "DPM"; 
		case 26: return "UTS"; 
		case 27: return "FTS"; 
		case 28: return "FNTS"; 
		case 29: return "UCA"; 
		case 30: return "UCB"; 
		case 31: return "UCC"; 
		case 32: return "UCD"; 
		case 33: return "FKS"; 
		case 34: return "FP"; 
		case 35: return "NP"; 
		case 36: return "FNP"; 
		case 37: return "FW"; 
		case 38: return "NW"; 
		case 39: return "FNW"; 
		case 40: return "NKS"; 
		case 41: return "PC"; 
		case 42: return "SPG"; 
		case 43: return "UTG-C"; 
		case 44: return "UTG-M"; 
		case 45: return "200-B"; 
		case 46: return "200-C"; 
		case 47: return "200-D"; 
		case 48: return "FTHS"; 
		case 49: return "FLS"; 
		case 50: return "FNGS"; 
		case 51: return "FHXS"; 
		case 52: return "RTR-H"; 
		case 53: return "RTR-P"; 
		case 54: return "DPM"; 
		case 55: return "FXS"; 
		case 56: return "SPG-CS"; 
		case 57: return "ATA"; 
		case 58: return "SHD-D"; 
		case 59: return "SHD-A"; 
		case 60: return "FNDS"; 
		case 61: return "SST"; 
		case 62: return "DPM-A"; 
		case 63: return "DPM-D"; 
		case 64: return "SPG-TS"; 
		case 65: return "RTR-3D"; 
		case 66: return "DPM-IR"; 
		case 67: return "IRT"; 
		case 68: return "CMMIS"; 
		case 69: return "DPMR";
		case 70: return "BHI";
		case 71: return "UTG-P";
		case 72: return "SPG-OS";
		case 73: return "UTG-M";
		case 74: return "UTG-CLF";
		case 76: return "UTG-CA";
		}
		return "UNKNOWN";
	}

	/**
	 * value[0] is a signed byte, so a code above 127 becomes negative and units() maps it to "".
	 * An empty array throws ArrayIndexOutOfBoundsException.
	 */
	public void setModeData(byte[] value) {
		// Only the units setting, the first byte, is used
		units=value[0];
	}
	
	/**
	 * Unknown codes return "", so formatted readings still end with a space where the unit would
	 * be.
	 */
	public String units(int u)
	{
		switch (u) {
		case 0: return "mils";
		case 1: return "microns";
		case 2: return "mm";
		case 3: return "inch";
		case 4: return "C";
		case 5: return "F";
		case 6: return "%";
		case 7: return "/inch^2";
		case 8: return "/mm^2";
		case 9: return "psi";
		case 10: return "MPa";
		case 11: return "N/mm^2";
		case 12: return "N";
		case 13: return "s";
		case 14: return "psi/s";
		case 15: return "MPa/s";
		case 16: return "N/mm^2/s";
		case 17: return "N/s";
		case 18: return "Shore D";
		case 19: return "Shore A";
		case 20: return "barcol";
		case 21: return "uS/cm";
		case 22: return "mg NaCl/m^2";
		case 23: return "ug NaCl/cm^2";
		case 24: return "mg Cl/m^2";
		case 25: return "ug Cl/cm^2";
		case 26: return "ml";
		case 27: return "1/mm";
		case 28: return "1/cm";
		case 29: return "1/in";
		case 30: return "m/s";
		case 31: return "ft/s";
		case 32: return "km/hr";
		case 33: return "mph";
		case 34: return "kn";
		case 35: return "ft/min";
		default: return "";
		}
	}
	
	/**
	 * Maps 0 to 'F' and 1 to 'N'; any other code prints as a blank.
	 */
	private char substrate(int s)
	{
		switch (s){
		case 0: return 'F';
		case 1: return 'N';
		default: return ' ';
		}
	
	}
	
	/**
	 * Nothing checks the packet length, so a short array throws ArrayIndexOutOfBoundsException. A
	 * type with no layout returns "".
	 */
	public String newReading(byte[] value) {
		
		switch (number)
		{
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 48:
		case 49:
		case 50:
		case 51:
		case 55:
		case 56:
		case 64:
		case 67:
		case 70:
		case 71:
		case 72:
		case 73:
		case 74:
		case 76: 
		{
			/*
			 * Packet layout
			 * 0-3 float
			 * 4 resolution
			 * 5 substrate
			 */
			float measurementFloat = Float.intBitsToFloat((value[0] & 0xFF) | ((value[1] & 0xFF) << 8)
					| ((value[2] & 0xFF) << 16)| ((value[3] & 0xFF) << 24));
			// The byte is the number of decimal places. For example, bytes 00 00 C8 41 give
			// 0x41C80000 = 25.0f; with sig 1, substrate 0 and units 0 this yields "F 25.0 mils".
			int sig=(value[4]& 0xff);
			char measurementSubstrate = substrate(value[5] & 0xFF);
			String measurementUnits = units(units);
			// The precision is spliced into the pattern, and String.format uses the default
			// locale, so the decimal separator can be a comma.
			String reading = String.format("%s %."+sig+"f %s",measurementSubstrate,measurementFloat,measurementUnits);
			return reading;				
		}
		// All the Dew Point probes have the same packet structure
		case 69: // DPMR
		case 66: //DPM-IR
		case 63: // DPM-D
		case 54: // DPM
		case 25: // DPM
		case 24: // AH
			{
			float Ta = Float.intBitsToFloat((value[0] & 0xFF) | ((value[1] & 0xFF) << 8)| ((value[2] & 0xFF) << 16)| ((value[3] & 0xFF) << 24));
			float Ts = Float.intBitsToFloat((value[4] & 0xFF) | ((value[5] & 0xFF) << 8)| ((value[6] & 0xFF) << 16)| ((value[7] & 0xFF) << 24));
			float RH = Float.intBitsToFloat((value[8] & 0xFF) | ((value[9] & 0xFF) << 8)| ((value[10] & 0xFF) << 16)| ((value[11] & 0xFF) << 24));
			float Td = Float.intBitsToFloat((value[12] & 0xFF) | ((value[13] & 0xFF) << 8)| ((value[14] & 0xFF) << 16)| ((value[15] & 0xFF) << 24));
			// Ts is read and printed but takes no part in the wet-bulb result.
			Float Tw=calculateWetBulb(Ta,RH,Td);
			int numdigTA = (value[16] & 0xFF);
			int numdigTs = (value[17] & 0xFF);
			int numdigRH = (value[18] & 0xFF);
			int numdigTd = (value[19] & 0xFF);
			String units = units(this.units);
			// Tw reuses Ta's decimal count, and RH is always labelled "%" instead of the units
			// text.
			String reading = String.format("Ta %."+numdigTA+"f %s | Ts %."+numdigTs+"f %s | RH %."+numdigRH+"f %s | Td %."+numdigTd+"f %s | Tw %."+numdigTA+"f %s", Ta,units,Ts,units,RH,"%",Td,units,Tw,units);
			return reading;
		}
			
		/*
		 * Packet layout
		 * 0-3 float
		 * 4-7 float
		 * 8-11 float
		 * 12 resolution
		 * 13 resolution
		 * 14 resolution
		 */
		case 45:
		case 46:
		case 47:
		{
			float Layer1= Float.intBitsToFloat((value[0] & 0xFF) | ((value[1] & 0xFF) << 8)| ((value[2] & 0xFF) << 16)| ((value[3] & 0xFF) << 24));
			float Layer2= Float.intBitsToFloat((value[4] & 0xFF) | ((value[5] & 0xFF) << 8)| ((value[6] & 0xFF) << 16)| ((value[7] & 0xFF) << 24));
			float Layer3= Float.intBitsToFloat((value[8] & 0xFF) | ((value[9] & 0xFF) << 8)| ((value[10] & 0xFF) << 16)| ((value[11] & 0xFF) << 24));
			int res1 = (value[12]&0xff);
			int res2 = (value[13]&0xff);
			int res3 = (value[14]&0xff);
			String units = units(this.units);
			// Each layer has its own precision, but all share one unit, and the text ends with " |
			// ".
			String reading = String.format("Layer1 %."+res1+"f %s | Layer2 %."+res2+"f %s | Layer3 %."+res3+"f %s | ", Layer1,units,Layer2,units,Layer3,units);
			return reading;				
		}
		
		// All the RTR probes have the same packet structure
		case 52: // RTR-H
		case 53: // RTR-P
			
		{
			float H= Float.intBitsToFloat((value[0] & 0xFF) | ((value[1] & 0xFF) << 8)| ((value[2] & 0xFF) << 16)| ((value[3] & 0xFF) << 24));
			float HL= Float.intBitsToFloat((value[4] & 0xFF) | ((value[5] & 0xFF) << 8)| ((value[6] & 0xFF) << 16)| ((value[7] & 0xFF) << 24));
			int res=(value[8]&0xff);
			String units = units(this.units);
			// A single resolution byte, value[8], sets the decimals of both H and HL.
			String reading = String.format("H %."+res+"f %s | HL %."+res+"f %s",H,units,HL,units);
			return reading;				
		}
		
		// All the SHD probes have the same packet structure
		case 58: // SHD-D
		case 59: // SHD-A
		
		{
			float durometer= Float.intBitsToFloat((value[0] & 0xFF) | ((value[1] & 0xFF) << 8)| ((value[2] & 0xFF) << 16)| ((value[3] & 0xFF) << 24));
			float seconds= Float.intBitsToFloat((value[4] & 0xFF) | ((value[5] & 0xFF) << 8)| ((value[6] & 0xFF) << 16)| ((value[7] & 0xFF) << 24));
			int res1=(value[8]&0xff);
			int res2=(value[9]&0xff);
			String units = units(this.units);
			// The second value is always labelled "s", whatever the units code says.
			String reading = String.format("%."+res1+"f %s | %."+res2+"f s",durometer,units,seconds);
			return reading; 
							
		}
		
		// FNDS Probe 
		case 60: 
		{
			float cu= Float.intBitsToFloat((value[0] & 0xFF) | ((value[1] & 0xFF) << 8)| ((value[2] & 0xFF) << 16)| ((value[3] & 0xFF) << 24));
			float zn= Float.intBitsToFloat((value[4] & 0xFF) | ((value[5] & 0xFF) << 8)| ((value[6] & 0xFF) << 16)| ((value[7] & 0xFF) << 24));
			int res1=(value[8]&0xff);
			int res2=(value[9]&0xff);
			String units = units(this.units);
			// A NaN second value means the packet carries only one result, so only the first value
			// is shown, without a prefix.
			if (Float.valueOf(zn).isNaN())
			{
				String reading = String.format("%."+res1+"f %s",cu,units);
				return reading;
			}
			else
			{
			String reading = String.format("N %."+res1+"f %s | Zn %."+res2+"f %s",cu,units,zn,units);
			return reading; 
			}
		}
		default: return "";
		} 
	}

	/**
	 * The wet-bulb value is a weighted mean of Tc and Dp. GAMMA is the psychrometric constant at
	 * 101.325 kPa, and DELTA is the slope taken from the vapour pressure e at Dp. Example: Tc 20,
	 * RH 50, Dp 9.3 gives temp about 3.828, e about 1.169, GAMMA about 0.0669 and DELTA about
	 * 0.0788, so Tw is about 14.2.
	 */
	private Float calculateWetBulb(Float TA, Float RH, Float DP)
	{
		float Tc;
		float Rh;
		float Dp;
		// Tw stays 0 if the weights sum to zero.
		Float Tw = (float) 0;
		
		// The formula to calculate Wet Bulb needs the temperatures in C
		if (units ==5)
		{
			Tc = FtoC(TA);
			Rh = RH;
			Dp = FtoC(DP);					
		}
		else
		{
			Tc=TA;
			Rh=RH;
			Dp=DP;
		}
		Float temp = (float) Math.exp(17.27f * Tc / (Tc + 237.3f));
		float e = Rh/100.0f * 0.611f * temp;
		float P=101.325f;
		float GAMMA = 0.00066f * P;
		float DELTA = 4098.0f * e / (float) Math.pow(237.3f + Dp,2); 
		if (GAMMA + DELTA !=0)
			Tw = ((GAMMA * Tc) + (DELTA * Dp))/(GAMMA + DELTA);
		// Converting back keeps Tw in the same scale as Ta and Td in the output.
		if (units==5)
			Tw = CtoF(Tw);
		return Tw;
	}
	
	/**
	 * For example, 212 gives 100. A null argument throws NullPointerException on unboxing.
	 */
	public static Float FtoC(Float F)
	{
	return (F-32.0f)*5.0f/9.0f;
	}
	
	public static Float CtoF(Float C)
	{
	// For example, 100 gives 212, the inverse of FtoC.
	return (9.0f*C/5.0f)+32.0f;
	}

	
}
