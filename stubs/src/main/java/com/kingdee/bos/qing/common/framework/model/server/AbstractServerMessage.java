// Stand-in for the analysis framework's server message base; the type tells clients what it is.
package com.kingdee.bos.qing.common.framework.model.server;

import com.kingdee.bos.qing.common.framework.model.AbstractMessage;

public abstract class AbstractServerMessage extends AbstractMessage {
    private final String type;

    protected AbstractServerMessage(String type) {
        this.type = type;
    }
}
