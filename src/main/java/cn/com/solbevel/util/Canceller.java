package cn.com.solbevel.util;

/**
 * 任务取消类
 */
public interface Canceller {
    /**
     * 设置任务是否被取消
     *
     * @param isCancelled
     */
    public void setCancelled(boolean isCancelled);

    /**
     * 获取任务是否被取消
     *
     * @return 结果
     */
    public boolean isCanceled();
}
