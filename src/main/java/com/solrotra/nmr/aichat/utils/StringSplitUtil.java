/*
 * Splits document text into chunks in three ways: a fixed sliding window, breaks of two or more
 * line breaks, and an approximate length that backs off to the nearest sentence end, clause mark
 * or whitespace. Both length-based methods first normalise the text the same way, so positions
 * count characters of the normalised text, not of the input. splitByFixedLength checks its
 * arguments with validateParameters and gets each cut from findBestSplitPosition, which relies on
 * isSentenceBoundary and isPunctuation.
 */
package com.solrotra.nmr.aichat.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringSplitUtil {
	
	/**
	 * 根据指定长度的窗口以及重叠长度，将对应的文档内容分片
	 * @param text 待分片数据
	 * @param chunkSize 分段的长度（字符数）
	 * @param overlap 指定重叠的长度
	 * @return
	 */
	public static List<String> splitByFixedSize(String text, int chunkSize, int overlap) {
        List<String> chunks = new ArrayList<>();
        if (text == null || text.isEmpty()) return chunks;

        // 1. 首先对原始内容进行处理，将连续的6个及以上的空格替换为四个空格
        String content = text.replaceAll("(?m)^\\s*[\r\n]+", "") // 删除空白行
                .replaceAll("[\r\n]+", "\n")     // 合并多个换行符为一个
                .replaceAll(" {6,}", "    ");   // 将6个及以上空格替换为四个空格

        // 2. 按固定窗口大小和重叠逻辑直接分割
        for (int i = 0; i < content.length(); i += chunkSize - overlap) {
            // The window advances by chunkSize - overlap, so overlap must stay below chunkSize for
            // i to move forward, and this method does not check that. E.g. length 10, size 4,
            // overlap 1 gives [0,4), [3,7), [6,10) and a short tail [9,10).
            int end = Math.min(i + chunkSize, content.length());
            chunks.add(content.substring(i, end));
        }
        return chunks;
    }

	
	/**
	 * 将pdf、word、ppt等格式的文件内容按预定的分隔符进行切分，将切分后的多段内容存入一个string列表并返回。
	 * @param text
	 * @return 分隔后的内容按照的内容存入string列表
	 */
	public static List<String> splitByParagraph(String text) {
		// \R{2,} splits on two or more line breaks in a row, with a CRLF counting as one, so
		// single breaks stay inside a paragraph. Trailing empty pieces are dropped by split.
		String[] segments = text.split("\\R{2,}");
		return new ArrayList<>(Arrays.asList(segments));
	}

	/**
	 * 将文本切分为约chunkLength长度的段落，每段保留overlap的重叠部分
	 * 1. 智能边界检测（句号、逗号、空格）
	 * 2. 支持中英文文本
	 * 3. 边界情况处理（短文本、无效参数等）
	 * @param text
	 *            需要切分的原始文本
	 * @param chunkLength
	 *            每个段落的基准长度（字符数）
	 * @param overlap
	 *            段落之间的重叠字符数
	 * @return 切分后的段落列表
	 * @throws IllegalArgumentException
	 *             当参数有效性检查失败时
	 */
	public static List<String> splitByFixedLength(String text, int chunkLength, int overlap) {
		validateParameters(chunkLength, overlap);
		//1. 首先对原始内容进行处理，将连续的6个及以上的空格替换为四个空格
		String content = text.replaceAll("(?m)^\\s*[\r\n]+", "") // 删除空白行
                .replaceAll("[\r\n]+", "\n")     // 合并多个换行符为一个
                .replaceAll(" {6,}", "    ");   // 将6个及以上空格替换为四个空格
		
		List<String> segments = new ArrayList<>();
		int textLength = content.length();
		int currentPosition = 0;

		// Example with 15 characters and no punctuation or spaces, length 10 and overlap 2. The
		// first piece is [0,10) and the next start is 8. The second piece is [8,15) and the next
		// start is 13. That leaves 2 characters, fewer than 5, and nothing follows 15, so no tail
		// is added.
		while (currentPosition < textLength) {
			// 计算理论结束位置
			int idealEnd = Math.min(currentPosition + chunkLength, textLength);

			// 寻找最佳分割点（优先句号，次选逗号，最后空格）
			int actualEnd = findBestSplitPosition(content, currentPosition, idealEnd);

			// 提取并记录当前段落
			String segment = content.substring(currentPosition, actualEnd).trim();
			if (!segment.isEmpty()) {
				segments.add(segment);
			}

			// 计算下一段起始位置（考虑重叠）
			int previousPosition = currentPosition;
			currentPosition = actualEnd - overlap;
			// The clamp and the jump to actualEnd keep every start strictly after the previous one
			// when a cut lands within overlap of the start.
			if (currentPosition < 0)
				currentPosition = 0;
			// 保证每轮都向前推进，避免死循环
			if (currentPosition <= previousPosition)
				currentPosition = actualEnd;

			// 处理剩余文本过少的情况
			if (textLength - currentPosition < chunkLength / 2) {
				// Once less than half a chunk remains, the rest from currentPosition, overlap
				// included, becomes the last piece unless everything after the cut is blank.
				if (!content.substring(actualEnd).isBlank()) {
					segments.add(content.substring(currentPosition).trim());
				}
				break;
			}
		}

		return segments;
	}

	/** 验证输入参数有效性 */
	private static void validateParameters(int segmentLength, int overlapLength) {
		// Enforces 0 <= overlap < segmentLength, which the stepping in splitByFixedLength depends
		// on.
		if (segmentLength <= 0) {
			throw new IllegalArgumentException("The segment length must be greater than 0");
		}
		if (overlapLength < 0) {
			throw new IllegalArgumentException("Overlap length cannot be negative");
		}
		if (overlapLength >= segmentLength) {
			throw new IllegalArgumentException("The overlap length cannot exceed the segment length");
		}
	}

	/**
	 * 在指定范围内寻找最佳分割点 优先顺序：句号 > 逗号 > 空格 > 直接截断
	 */
	private static int findBestSplitPosition(String text, int start, int idealEnd) {
		// Each scan runs from idealEnd - 1 down to start + 1, so a cut never falls at start. Marks
		// stay at the end of the piece (i + 1), whitespace cuts just before the space (i), and
		// with no match the cut is idealEnd.
		int actualEnd = idealEnd;
		boolean splitFound = false;

		// 向前搜索标点符号
		for (int i = idealEnd - 1; i > start; i--) {
			char c = text.charAt(i);

			// 优先分割点：句子结束符
			if (isSentenceBoundary(c)) {
				actualEnd = i + 1;
				splitFound = true;
				break;
			}
		}

		// 次级分割点：逗号等分隔符
		if (!splitFound) {
			for (int i = idealEnd - 1; i > start; i--) {
				char c = text.charAt(i);

				if (isPunctuation(c)) {
					actualEnd = i + 1;
					splitFound = true;
					break;
				}
			}
		}

		// 次选项：按空格分割
		if (!splitFound) {
			for (int i = idealEnd - 1; i > start; i--) {
				char c = text.charAt(i);

				if (Character.isWhitespace(c)) {
					actualEnd = i;
					break;
				}
			}
		}

		// 最后手段：直接按长度截断
		return actualEnd;
	}

	/** 判断是否为句子结束符 */
	private static boolean isSentenceBoundary(char c) {
		return c == '.' || c == '。' || // 英文/中文句号
				c == '!' || c == '！' || // 英文/中文感叹号
				c == '?' || c == '？'; // 英文/中文问号
	}

	/** 判断是否为分隔性标点 */
	private static boolean isPunctuation(char c) {
		// Matches ASCII and full-width comma, semicolon and colon, plus the ideographic
		// enumeration comma.
		return ",，、;；:：".indexOf(c) != -1;
	}
}
