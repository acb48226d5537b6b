package pelvatia.kdc.sdk;

/**
 * Which part of the data a reader keeps or drops: a start position, a length and the action.
 */
public class KDCPartialDataOptions
{
    private final int startingPosition;

    private final int length;

    private final KDCConstants.PartialDataAction dataAction;

    public KDCPartialDataOptions(int startingPosition, int length, KDCConstants.PartialDataAction dataAction)
    {
        this.startingPosition = startingPosition;
        this.length = length;
        this.dataAction = dataAction;
    }

    public int GetStartingPosition()
    {
        return startingPosition;
    }

    public int GetLength()
    {
        return length;
    }

    public KDCConstants.PartialDataAction GetDataAction()
    {
        return dataAction;
    }
}
