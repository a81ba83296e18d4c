/*
 * Maps protocol instruction codes to named constants and back, by code or by constant name. Both
 * lookups scan values() in declaration order and return null when nothing matches; findByHex also
 * prints the unknown code to standard output.
 */
package hr.taltalix.orderman.driver;

public enum OmanInstruction {

	// shared instructions
	ASCII_SCREEN_INSTR( 0x10 ),
	KEYB_INSTR( 0x20 ),
	KEYB_STRING_INSTR( 0x21 ),
	TAG_DATA_INSTR( 0x22 ),
	SCAN_DATA_INSTR( 0x23 ),
	BLUETOOTH_INSTR( 0x24 ),

	// Port (COM) instructions
	COM_DATA_INSTR( 0x28 ),
	COM_STATUS_INSTR( 0x29 ),
	COM_READY_INSTR( 0x2a ),
	COM_TIMEOUT_INSTR( 0x2b ),

	// other instructions
	MACRO_DEFINE( 0x2c ),
	PROGRAM_KEY_INSTR( 0x2d ),
	ORDERMAN_POWER_ON_INSTR( 0x30 ),
	/**
	 * Shares 0x30 with ORDERMAN_POWER_ON_INSTR, so findByHex(0x30) always returns
	 * ORDERMAN_POWER_ON_INSTR, the earlier constant.
	 */
	TERMINAL_POWER_ON_INSTR( 0x30 ),
	RF_PRINTER_STATUS_INSTR( 0x33 ),
	ORDERMAN_POWER_OFF_INSTR( 0x34 ),

	ACK_INSTR( 0x40 ),
	NAK_INSTR( 0x41 ),
	
	HOST_LOGIN_INSTR( 0x60 ),
	BOOT_REQ_INSTR( 0x63 ),
	RESET_ORDERMAN_INSTR( 0x65 ),

	ROUTER_CMD_INSTR( 0x70 ),
	XMT_ROUTER_INSTR( 0x71 ),

	BATCH_DATA_INSTR( 0x8e ),
	DATA_INSTR( 0x8f ),
	FAX_DATA_INSTR( 0x90 ),
	OM_STATUS_INSTR( 0x91 ),

	GET_VERSION_INSTR( 0xf6 ),
	XMT_VERSION_INSTR( 0xf7 ),
	XMT_MACRO_CHECKSUM_INSTR( 0xfc ),
	
	;
	
	public int hex;
	
	private OmanInstruction( int hex ) {
		this.hex = hex;
	}
	
	/**
	 * TelegramReceiver treats a null result as an unknown instruction and drops that telegram.
	 */
	public static OmanInstruction findByHex( int hex ) {
		for( int i = 0 ; i < values().length ; i++ ) {
			OmanInstruction instruction = values()[i];
			if( instruction.hex == hex ) {
				return instruction;
			}
		}
		System.out.println( "--- OMAN unknown instruction: " + hex + " ---");
		return null;
	}

	/**
	 * Matches the constant name ignoring case, e.g. "ack_instr" finds ACK_INSTR.
	 */
	public static OmanInstruction findByName( String omanInstruction ) {
		for( int i = 0 ; i < values().length ; i++ ) {
			OmanInstruction instruction = values()[i];
			if( instruction.toString().equalsIgnoreCase( omanInstruction ) ) {
				return instruction;
			}
		}
		return null;
	}

}
