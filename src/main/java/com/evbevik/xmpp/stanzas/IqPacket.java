package com.evbevik.xmpp.stanzas;

import com.evbevik.xml.Element;

public class IqPacket extends AbstractStanza {

    /**
     * The types as ints; the "type" attribute holds their names "error", "set", "result", "get".
     */
    public static final class TYPE {
        public static final int ERROR = -1;
        public static final int SET = 0;
        public static final int RESULT = 1;
        public static final int GET = 2;

        private TYPE() {
        }
    }

    public static final int TYPE_ERROR = TYPE.ERROR;
    public static final int TYPE_SET = TYPE.SET;
    public static final int TYPE_RESULT = TYPE.RESULT;
    public static final int TYPE_GET = TYPE.GET;

    /** getType() of an iq whose type attribute is missing or unknown. */
    private static final int TYPE_INVALID = 1000;

    private static final String[] TYPE_NAMES = {"error", "set", "result", "get"};

    public IqPacket() {
        super("iq");
    }

    public IqPacket(int type) {
        this();
        // The array index is type + 1: SET 0 picks "set" at 1 and ERROR -1 picks "error" at 0. An
        // int outside -1..2 throws ArrayIndexOutOfBoundsException.
        setAttribute("type", TYPE_NAMES[type - TYPE_ERROR]);
    }

    public int getType() {
        String type = getAttribute("type");
        for (int i = 0; i < TYPE_NAMES.length; i++) {
            if (TYPE_NAMES[i].equals(type)) {
                // This is the inverse of the constructor's mapping: "get" at index 3 gives 3 - 1 =
                // 2, which is GET.
                return i + TYPE_ERROR;
            }
        }
        // TYPE_INVALID lies outside -1..2, so it matches no TYPE constant.
        return TYPE_INVALID;
    }

    /**
     * The "query" child, set to this namespace (created if absent).
     */
    public Element query(String xmlns) {
        return query().setAttribute("xmlns", xmlns);
    }

    /**
     * The "query" child whatever its namespace; an empty one is added if there is none, so a reply
     * without a query reads as an empty query.
     */
    public Element query() {
        Element query = findChild("query");
        return query != null ? query : addChild("query");
    }

    /**
     * A new iq of the given type to the sender of this one, with the same id.
     */
    public IqPacket generateRespone(int type) {
        IqPacket response = new IqPacket(type);
        response.setTo(getFrom());
        // The same id lets the sender pair the reply with its request. The reply's own from is
        // left unset.
        response.setId(getId());
        return response;
    }
}
