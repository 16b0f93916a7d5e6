/*
 * Contract for turning one string, or a list of strings, into float vectors.
 */
package com.solrotra.nmr.aichat.interfaces;

import java.io.IOException;
import java.util.List;

/**
 * @Description: 向量化模型接口
 */
public interface IEmbeddingModel {
		float[] getVetorFloat(String s) throws IOException;
		List<float[]> getVetorFloat(List<String> listText) throws IOException;
}
