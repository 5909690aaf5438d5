package cn.m4399.operate;

/**********************
 * 点位上报的时候需要的自定义数据对象
 * 提供set方法，让自定义的对象或者类型都调用该方法添加需要上报的点位key以及value
 **********************
 */

public final class LabelPair {
    //对应的点位名称
    private String label;
    //key的名称
    private String tag;

    /**
     * label starts out as an empty string; tag starts out as null.
     */
    public LabelPair() {
        label = "";
    }

    /**********************
     * 设置点位名称
     *
     * @param label 点位的名称
     * @return 返回该实例
     **********************
     */
    public LabelPair setLabel(String label) {
        this.label = label;
        return this;
    }

    /**********************
     * 设置点位的key
     *
     * @param tag : 点位的key
     * @return 返回该实例
     **********************
     */
    public LabelPair setTag(String tag) {
        this.tag = tag;
        return this;
    }

    /**********************
     * 获取点位名
     *
     * @return 返回点位名
     **********************
     */
    public String getLabel() {
        return label;
    }

    /**********************
     * 获取点位key
     *
     * @return 返回点位key
     **********************
     */
    public String getTag() {
        return tag;
    }
}
