/*
 * Holds five strings that together describe one command, among them its KSI and value. The
 * constructor sets all of them at once. Each one can later be read or replaced through its own
 * getter and setter. Nothing is checked, so null or empty strings are stored exactly as given.
 */
package com.jalmetro.eloKeyInjection.dataType;

/**
 * MsrCommand is a class used to store the values of an MSR command.
 */
public class MsrCommand {

	private String commandDescription;
	private String commandExecutionTypeEnum;
	private String commandKSI;
	private String commandName;
	private String commandValue;

	/**
	 * 
	 * <h1>MsrCommand(Constructor)</h1>
	 * <p>
	 * The constructor function of MsrCommand.
	 * </p>
	 * 
	 * @param commandDescription
	 * @param commandExecutionTypeEnum
	 * @param commandKSI
	 * @param commandName
	 * @param commandValue
	 */
	public MsrCommand(String commandDescription,
			String commandExecutionTypeEnum, String commandKSI,
			String commandName, String commandValue) {
		// This calls Object's constructor, which adds nothing; the fields are then assigned in
		// parameter order.
		super();
		this.commandDescription = commandDescription;
		this.commandExecutionTypeEnum = commandExecutionTypeEnum;
		this.commandKSI = commandKSI;
		this.commandName = commandName;
		this.commandValue = commandValue;
	}

	public String getCommandDescription() {
		return commandDescription;
	}

	public void setCommandDescription(String commandDescription) {
		this.commandDescription = commandDescription;
	}

	public String getCommandExecutionTypeEnum() {
		return commandExecutionTypeEnum;
	}

	public void setCommandExecutionTypeEnum(String commandExecutionTypeEnum) {
		this.commandExecutionTypeEnum = commandExecutionTypeEnum;
	}

	public String getCommandKSI() {
		return commandKSI;
	}

	public void setCommandKSI(String commandKSI) {
		this.commandKSI = commandKSI;
	}

	public String getCommandName() {
		return commandName;
	}

	public void setCommandName(String commandName) {
		this.commandName = commandName;
	}

	public String getCommandValue() {
		return commandValue;
	}

	/**
	 * Setters replace a field without any check, so any holder of the object can change a command
	 * after it is built.
	 */
	public void setCommandValue(String commandValue) {
		this.commandValue = commandValue;
	}

}
