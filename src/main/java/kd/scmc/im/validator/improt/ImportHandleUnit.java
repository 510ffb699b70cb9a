package kd.scmc.im.validator.improt;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导入单据（页面导入、webapi）保存时的数据处理入口
 */
public class ImportHandleUnit {

    /**
     * 处理导入的单据，处理结果及错误信息见返回的处理器
     */
    public static BillTplImportHandle getImportHandle(List<DynamicObject> datas) {
        return new BillTplImportHandle(datas);
    }
}
