/*
 * Holds a business type id and the line type ids linked to it. The getter returns the live set,
 * which callers fill.
 */
package kd.scmc.im.business.helper.linetype;

import java.util.HashSet;
import java.util.Set;

/**
 * 业务类型关联的行类型
 */
public class LineTypeParam {

    /** 业务类型id */
    private final Long bizTypeId;

    /** 关联的行类型id */
    private final Set<Long> lineTypeIds = new HashSet<>(16);

    public LineTypeParam(Long bizTypeId) {
        this.bizTypeId = bizTypeId;
    }

    public Long getBizTypeId() {
        return bizTypeId;
    }

    public Set<Long> getLineTypeIds() {
        return lineTypeIds;
    }
}
