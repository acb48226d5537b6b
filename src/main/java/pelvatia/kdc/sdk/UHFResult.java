/*
 * Carries a reader's answer to a UHF parameter query as one SelectParameter, one QueryParameter,
 * or both. The constructors and setters are package-private, so only code in this package builds
 * and fills these objects, while callers outside it get read-only getters. Every field of the two
 * nested classes is final, so a parameter set cannot change after it is built. A part that was
 * never set reads back as null.
 */
package pelvatia.kdc.sdk;

/**
 * The select or query parameters of a UHF reader.
 */
public class UHFResult
{
    /**
     * Which tags a select command picks.
     */
    public static class SelectParameter
    {
        private final int target;
        private final int action;
        private final KDCConstants.UHFMemoryBank memBank;
        private final int ptr;
        private final int maskLength;
        /**
         * The constructor stores the caller's array and GetMask returns that same reference, so
         * the builder and every caller of GetMask share one array.
         */
        private final byte[] mask;
        private final boolean truncating;

        /**
         * Stores each argument exactly as given, with no range or null checks.
         */
        SelectParameter(int target, int action, KDCConstants.UHFMemoryBank memBank, int ptr, int maskLength, byte[] mask, boolean truncating)
        {
            this.target = target;
            this.action = action;
            this.memBank = memBank;
            this.ptr = ptr;
            this.maskLength = maskLength;
            this.mask = mask;
            this.truncating = truncating;
        }

        public int GetTarget() { return target; }
        public int GetAction() { return action; }
        public KDCConstants.UHFMemoryBank GetMemBank() { return memBank; }
        public int GetPtr() { return ptr; }
        public int GetMaskLength() { return maskLength; }
        public byte[] GetMask() { return mask; }
        public boolean IsTruncating() { return truncating; }
    }

    /**
     * How an inventory round queries the tags.
     */
    public static class QueryParameter
    {
        private final int blf;
        private final int miller;
        private final int tagEncoding;
        private final int sel;
        private final int session;
        private final int target;
        private final int slotNum;

        /**
         * Like SelectParameter, keeps the reader's values as plain ints without checking their
         * ranges.
         */
        QueryParameter(int blf, int miller, int tagEncoding, int sel, int session, int target, int slotNum)
        {
            this.blf = blf;
            this.miller = miller;
            this.tagEncoding = tagEncoding;
            this.sel = sel;
            this.session = session;
            this.target = target;
            this.slotNum = slotNum;
        }

        public int GetBlf() { return blf; }
        public int GetMiller() { return miller; }
        public int GetTagEncoding() { return tagEncoding; }
        public int GetSel() { return sel; }
        public int GetSession() { return session; }
        public int GetTarget() { return target; }
        public int GetSlotNum() { return slotNum; }
    }

    /**
     * Stays null until setSelectParameter is called; the getter returns whatever was set last,
     * null included.
     */
    private SelectParameter selectParameter;

    private QueryParameter queryParameter;

    UHFResult()
    {

    }

    void setSelectParameter(SelectParameter selectParameter)
    {
        this.selectParameter = selectParameter;
    }

    /**
     * Returns null when the query filled only the query part.
     */
    public SelectParameter GetSelectParameter()
    {
        return selectParameter;
    }

    void setQueryParameter(QueryParameter queryParameter)
    {
        this.queryParameter = queryParameter;
    }

    public QueryParameter GetQueryParameter()
    {
        return queryParameter;
    }
}
