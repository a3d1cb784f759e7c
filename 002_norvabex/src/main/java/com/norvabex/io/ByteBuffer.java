package com.norvabex.io;

import java.io.UnsupportedEncodingException;

/**
 * Stores bytes in fixed-size blocks, so growing only copies the block index array and never moves
 * bytes already written.
 */
public class ByteBuffer implements IByteSequence {

	/**
	 * Default block capacity
	 * <p>
	 * By default each block contains 1024 bytes.
	 */
	public final static int DEFAULT_BLOCK_CAPACITY = 1024;

	private final int blockCapacity;

	/**
	 * Every block holds exactly blockCapacity bytes, and there are always enough blocks to hold
	 * length bytes.
	 */
	private byte[][] blocks = new byte[0][];

	private int length = 0;

	public ByteBuffer() {
		this(DEFAULT_BLOCK_CAPACITY);
	}

	/**
	 * Initializes object with given block capacity
	 * 
	 * @param blockCapacity block capacity greater than zero
	 */
	public ByteBuffer(int blockCapacity) {
		if (blockCapacity <= 0) {
			throw new IllegalArgumentException("blockCapacity");
		}
		this.blockCapacity = blockCapacity;
	}

	/**
	 * Initializes object with given block capacity and initial capacity
	 * 
	 * @param blockCapacity   block capacity greater than zero
	 * @param initialCapacity initial capacity greater than or equal to zero
	 */
	public ByteBuffer(int blockCapacity, int initialCapacity) {
		this(blockCapacity);
		if (initialCapacity < 0) {
			throw new IllegalArgumentException("initialCapacity");
		}
		ensureCapacity(initialCapacity);
	}

	/**
	 * Appends specified range of bytes to the end of this byte buffer
	 * 
	 * @param bytes  a byte array
	 * @param offset offset of first byte to append
	 * @param length number of bytes to append
	 */
	public synchronized void append(byte[] bytes, int offset, int length) {
		// A zero length returns before any check, so a null array or bad offset is accepted when
		// nothing is copied.
		if (length == 0) {
			return;
		}
		if (offset < 0) {
			throw new ArrayIndexOutOfBoundsException(offset);
		}
		if (length < 0) {
			throw new ArrayIndexOutOfBoundsException();
		}
		final int endOffset = offset + length;
		if (endOffset > bytes.length) {
			throw new ArrayIndexOutOfBoundsException(endOffset);
		}
		ensureCapacity(this.length + length);

		// Position of the next free byte, e.g. capacity 1024 and length 1500 give block 1, offset
		// 476.
		int blockIndex = this.length / blockCapacity;
		int offsetInBlock = this.length % blockCapacity;
		while (offset < endOffset) {
			// Copies up to the end of the current block; every later block starts at offset 0.
			int copyLength = Math.min(endOffset - offset, blockCapacity - offsetInBlock);
			System.arraycopy(bytes, offset, blocks[blockIndex], offsetInBlock, copyLength);
			offset += copyLength;
			this.length += copyLength;
			++blockIndex;
			offsetInBlock = 0;
		}
	}

	private void ensureCapacity(int length) {
		// Compares against the bytes in use; the block check below decides whether new blocks are
		// needed.
		if (length <= this.length) {
			return;
		}
		// Block holding the last required byte, e.g. with capacity 1024, 1024 bytes need block 0
		// and 1025 bytes need block 1.
		int blockIndex = (length - 1) / blockCapacity;
		if (blockIndex < blocks.length) {
			return;
		}

		byte[][] newBlocks = new byte[blockIndex + 1][];
		System.arraycopy(blocks, 0, newBlocks, 0, blocks.length);
		for (int i = blocks.length; i <= blockIndex; ++i) {
			newBlocks[i] = new byte[blockCapacity];
		}
		blocks = newBlocks;
	}

	@Override
	public synchronized int get(byte[] dstBytes) {
		return get(0, length, dstBytes, 0);
	}

	@Override
	public synchronized byte get(int offset) {
		return blocks[offset / blockCapacity][offset % blockCapacity];
	}

	@Override
	public synchronized int get(int offset, int length, byte[] dstBytes, int dstOffset) {
		if (length == 0) {
			return 0;
		}
		// Offset must point at a stored byte, so reading a nonzero length from an empty buffer
		// throws.
		if ((offset < 0) || (offset >= this.length)) {
			throw new ArrayIndexOutOfBoundsException(offset);
		}
		if (length < 0) {
			throw new ArrayIndexOutOfBoundsException();
		}
		if (dstOffset < 0) {
			throw new ArrayIndexOutOfBoundsException(dstOffset);
		}

		// Clamps to the bytes stored; the return value may be smaller than the requested length.
		length = Math.min(length, this.length - offset);
		int endOffset = offset + length;

		int blockIndex = offset / blockCapacity;
		int offsetInBlock = offset % blockCapacity;
		while (offset < endOffset) {
			int copyLength = Math.min(endOffset - offset, blockCapacity - offsetInBlock);
			System.arraycopy(blocks[blockIndex], offsetInBlock, dstBytes, dstOffset, copyLength);
			offset += copyLength;
			dstOffset += copyLength;
			++blockIndex;
			offsetInBlock = 0;
		}
		return length;
	}

	@Override
	public int length() {
		return length;
	}

	@Override
	public synchronized byte[] toByteArray(int offset) {
		// Offset equal to length is allowed and gives an empty array, because get returns 0 for a
		// zero length before checking the offset.
		if (offset < 0 || offset > length) {
			throw new IllegalArgumentException("offset out of range.");
		}
		int newLength = length - offset;
		byte[] bytes = new byte[newLength];
		get(offset, newLength, bytes, 0);
		return bytes;
	}

	@Override
	public String toString() {
		// Decodes with the platform default charset.
		return new String(toByteArray(0));
	}

	@Override
	public String toString(int offset) {
		return new String(toByteArray(offset));
	}

	@Override
	public String toString(String charsetName, int offset) throws UnsupportedEncodingException {
		return new String(toByteArray(offset), charsetName);
	}

}
