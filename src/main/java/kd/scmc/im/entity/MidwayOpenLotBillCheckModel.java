/*
 * A mutable holder for one row of a pre-check result: the bill or record found, with its type,
 * business type and org, material, warehouse and location, three units and three quantities. It
 * has no logic. Every field starts as null and is read and written only through its getter and
 * setter pair.
 */
package kd.scmc.im.entity;

import java.math.BigDecimal;

/**
 * 中间表开启批号/辅助属性前的单据检查结果
 * <p>
 * 一行检查结果：被检查到的单据（或即时库存记录）及其物料、组织、数量。检查器把结果列表转成 JSON 交给界面展示，
 * 所以每个属性都有取值方法。
 * </p>
 */
public class MidwayOpenLotBillCheckModel {

    /** 序号 */
    private String seq;
    /** 检查类型：updateinvbill、billsnoccupy、negativecheck、unverifybill */
    private String checkType;
    /** 单据标识 */
    private String billEntity;
    /** 单据ID（负库存检查时为即时库存记录ID） */
    private Long billId;
    private String billNo;
    /**
     * Status code copied as stored on the bill. The code is not checked against any list.
     */
    private String billStatus;
    private Long billTypeId;
    private Long bizTypeId;
    private Long bizOrgId;
    private Long materialId;
    private Long warehouseId;
    private Long locationId;
    private Long unitId;
    private Long baseUnitId;
    private Long unit2ndId;
    /**
     * Quantity in the unit held by unitId.
     */
    private BigDecimal qty;
    /**
     * Quantity in the unit held by baseUnitId.
     */
    private BigDecimal baseQty;
    /**
     * Quantity in the unit held by unit2ndId.
     */
    private BigDecimal qty2nd;

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public String getCheckType() {
        return checkType;
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public void setBillEntity(String billEntity) {
        this.billEntity = billEntity;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public Long getBillTypeId() {
        return billTypeId;
    }

    public void setBillTypeId(Long billTypeId) {
        this.billTypeId = billTypeId;
    }

    public Long getBizTypeId() {
        return bizTypeId;
    }

    public void setBizTypeId(Long bizTypeId) {
        this.bizTypeId = bizTypeId;
    }

    public Long getBizOrgId() {
        return bizOrgId;
    }

    public void setBizOrgId(Long bizOrgId) {
        this.bizOrgId = bizOrgId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(Long warehouseId) {
        this.warehouseId = warehouseId;
    }

    public Long getLocationId() {
        return locationId;
    }

    public void setLocationId(Long locationId) {
        this.locationId = locationId;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public Long getBaseUnitId() {
        return baseUnitId;
    }

    public void setBaseUnitId(Long baseUnitId) {
        this.baseUnitId = baseUnitId;
    }

    public Long getUnit2ndId() {
        return unit2ndId;
    }

    public void setUnit2ndId(Long unit2ndId) {
        this.unit2ndId = unit2ndId;
    }

    public BigDecimal getQty() {
        return qty;
    }

    /**
     * BigDecimal is immutable, so storing the reference cannot let callers change the value later.
     */
    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getBaseQty() {
        return baseQty;
    }

    public void setBaseQty(BigDecimal baseQty) {
        this.baseQty = baseQty;
    }

    public BigDecimal getQty2nd() {
        return qty2nd;
    }

    public void setQty2nd(BigDecimal qty2nd) {
        this.qty2nd = qty2nd;
    }
}
