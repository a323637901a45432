/*
 * Blocking FIFO of Runnables kept in a circular array and guarded by the instance monitor. put
 * appends and wakes waiters, take blocks until an element exists, and clear empties the queue,
 * calling releaseEntry once per removed element.
 */
package app.chat;

import androidx.annotation.NonNull;
import app.core2.TimerManager;

/**
 * Runnable队列（每次扩容64）
 */
public abstract class RunnableQueue {

	private volatile int head = 0;
	private volatile int tail = 0;
	private Runnable[] queue = new Runnable[64];

	public abstract void releaseEntry();

	/**
	 * 清空队列
	 */
	public final void clear() {
		synchronized (this) {
			// 释放所有元素
			if (head < tail) {
				for (int i = head; i < tail; ++i) {
					releaseEntry();
					queue[i] = null;
				}
			} else if (head > tail) {
				for (int i = head; i < queue.length; ++i) {
					releaseEntry();
					queue[i] = null;
				}
				for (int i = 0; i < tail; ++i) {
					releaseEntry();
					queue[i] = null;
				}
			}
			// 移除所有元素
			head = tail = 0;
		}
	}

	/**
	 * 从队列前面移除对象
	 *
	 * @return {Runnable} {@link Runnable}对象
	 */
	@NonNull
	public final Runnable take() {
		synchronized (this) {
			// head equals tail only when the queue is empty, because put grows the array as soon
			// as an append makes them meet.
			while (head == tail) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}

			Runnable ret = queue[head];
			queue[head] = null;
			++head;

			if (head >= queue.length)
				head = 0;

			return ret;
		}
	}

	/**
	 * 在队列尾部追加一个对象
	 *
	 * @param value {@link Runnable}对象实例
	 */
	public final void put(@NonNull Runnable value) {
		synchronized (this) {
			TimerManager.getInstance().removeItem("command");

			// 添加元素
			queue[tail] = value;
			++tail;
			// 结尾在最后一个集合，则设置为第一个集合
			if (tail >= queue.length)
				tail = 0;
			int n = queue.length;
			// 如果tail = head，则必须重新定位集合
			if (tail == head) {
				Runnable[] bigger = new Runnable[n + 64];
				// 非空部分在头部和尾部，因此有2个阶段
				// 第一部分包括所有元素[0..尾部]
				for (int i = 0; i < tail; i++)
					bigger[i] = queue[i];
				// 第二部分从头到结束
				for (int i = head; i < queue.length; i++)
					bigger[i + 64] = queue[i];
				head = head + 64;
				queue = bigger;
			}

			notifyAll();
		}
	}
}
