/*
 * Keeps the newest values in a fixed array, overwriting the oldest when full. offer writes at
 * tail, and get reads relative to head, so index 0 is always the oldest kept item.
 */
package com.dalvolin.common.util;

/**
 * 一个简单的、用数组实现的环形队列
 */
public class CircularQueue<E> {

    private final Object[] elements;
	private final int capacity;

	private int head;
	private int tail;
	private int count;

    /**
     * 构造函数
     *
     * @param capacity 指定队列的大小
     */
    public CircularQueue(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity <= 0: " + capacity);
        }
        this.capacity = capacity;
        this.elements = new Object[capacity];
    }

    /**
     * 清空队列
     */
    public void clear() {
        head = tail = count = 0;
    }

    /**
     * 获取队列大小
     */
    public int size() {
        return count;
    }

    /**
     * 从队列中取出指定位置的值
     */
    public E get(int index) {
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException();
        }
        // Wraps once past the array end. With capacity 3, head 1 and index 2, k becomes 3 and then
        // 0.
        int k = head + index;
        if (k >= capacity) {
            k -= capacity;
		}
        //noinspection unchecked
        return (E) elements[k];
    }

    /**
     * 往队列中加入一个对象，队列满的时候最老的值会被覆盖掉
     *
     * @param e 给定的对象
     */
    public void offer(E e) {
        if (e == null) {
            throw new NullPointerException("Cannot offer a null object into queue.");
        }
        elements[tail] = e;
        tail++;
        if (tail >= capacity) {
            tail = 0;
        }
        if (count < capacity) {
            count++;
        } else {
            // When full, the slot just written was the oldest, so head follows tail. With capacity
            // 3 holding a, b, c, offering d writes slot 0, tail and head become 1, and get(0) now
            // returns b.
            head = tail;
        }
    }

}
