package com.alnolix.de.jcomm;

/**
 * Connector whose connections randomly flip bits, see {@link BitFlipErrorConnection}.
 * !for debugging! ConnectorCreator wraps its connectors in one when -DBIT_FLIP_ERROR is set.
 */
public class BitFlipErrorConnector extends ConnectorDecorator {

    private double chancePerBit_;

    /**
     * @param connector connector to decorate
     * @param chancePerBit probability of a bit error, 0 <= chancePerBit <= 1
     */
    public BitFlipErrorConnector(Connector connector, double chancePerBit)
        throws CommException {
        super(connector);
        chancePerBit_ = chancePerBit;
        name_ = "BitFlipErrorConnector(" + connector.getName() + ")";
    }

    public synchronized void destroy() throws CommException {
        disconnectAll();
        super.destroy();
    }

    protected Connection createDecoratedConnection(Connection connection)
        throws CommException {
        return new BitFlipErrorConnection(connection, chancePerBit_);
    }
}
