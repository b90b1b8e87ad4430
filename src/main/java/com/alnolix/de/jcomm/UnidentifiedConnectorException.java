package com.alnolix.de.jcomm;

/**
 * Indicates that an unidentified connector has been required.
*/
public class UnidentifiedConnectorException extends CommException {

  /**
   * Constructs a new UnidentifiedConnectorException.
   * @param   theConnectorName
   *          The name of the connector being the reason for the exception
   */
  public UnidentifiedConnectorException(String theConnectorName)
  {
    super("Unidentified `" + theConnectorName + "'");//-//$NON-NLS-1$//$NON-NLS-2$
  }

  /**
   * Constructs a new UnidentifiedConnectorException from a causal exception.
   * @param   theCause
   *          The causal exception or error
   * @param   theConnectorName
   *          The name of the connector being the reason for the exception
   */
  public UnidentifiedConnectorException(
      Throwable theCause, String theConnectorName)
  {
    super(theCause, "Unidentified `" + theConnectorName + "'");//-//$NON-NLS-1$//$NON-NLS-2$
  }


  //
  // -- PROTECTED ----------------------------------------------------------
  //

  /**
   * Gets an identitfication of the class
   * @return  The class identification string
   */
  protected String getClassHint()
  {
    return "The connector could not be identified";//-//$NON-NLS-1$
  }

  /**
   * Appends a string built from class specific data to the InfoStream.
   * @return  The string to append to the info stream
   */
  protected String appendSpecialToInfoStream()
  {
    return ": Unidentified connector `" + getConnectionName() + "'.";//-//$NON-NLS-1$//$NON-NLS-2$
  }

}
