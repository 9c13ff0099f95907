/*
 * Models one coworkers query result carried in a message extension: the query id that ties it to
 * its request, plus at most one dynamic payload and one comment payload. Setters fill the fields
 * after construction. toXML builds the output as a plain string: the coworkers namespace is always
 * written, a queryid attribute only when one is set, then the dynamic and comment children in that
 * fixed order.
 */
package com.lannonix.unicorn.xmpp.protocol.packet;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * One result of a coworkers query, sent as a message before the IQ reply:
 * &lt;result xmlns="urn:xmpp:rooyee:coworkers:v1" queryid="..."&gt;&lt;dynamic/&gt; or
 * &lt;comment/&gt;&lt;/result&gt;
 */
public class DynamicResultMessage implements PacketExtension {
    public static final String ELEMENT = "result";

    /**
     * Written as the queryid attribute; when null the attribute is left out rather than written
     * empty.
     */
    private String queryId;
    private CoworkersDynamicExtension dynamicExtension;
    private DynamicCommentExtension commentExtension;

    public String getQueryId() {
        return queryId;
    }

    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }

    public CoworkersDynamicExtension getDynamicExtension() {
        return dynamicExtension;
    }

    public void setDynamicExtension(CoworkersDynamicExtension dynamicExtension) {
        this.dynamicExtension = dynamicExtension;
    }

    public DynamicCommentExtension getCommentExtension() {
        return commentExtension;
    }

    public void setCommentExtension(DynamicCommentExtension commentExtension) {
        this.commentExtension = commentExtension;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return CoworkersIQ.NAMESPACE;
    }

    @Override
    public String toXML() {
        // Built by string concatenation instead of XmlElement, so each payload's own toXML output
        // is inserted as-is.
        StringBuilder builder = new StringBuilder("<result xmlns=\"").append(CoworkersIQ.NAMESPACE).append('"');
        if (queryId != null) {
            builder.append(" queryid=\"").append(queryId).append('"');
        }
        builder.append('>');
        // Either payload may be null; with both null the output is an empty <result ...></result>
        // pair, not a self-closing tag.
        if (dynamicExtension != null) {
            builder.append(dynamicExtension.toXML());
        }
        if (commentExtension != null) {
            builder.append(commentExtension.toXML());
        }
        return builder.append("</result>").toString();
    }
}
