/*
 * Tests KnowledgeBaseManager against a MockWebServer that plays the embedding service. The static
 * block starts that server and points the aichat.embedding.url property at it before it first
 * takes the manager singleton, then clears the knowledge bases left in the H2 file. The server
 * answers each batch with bag-of-words vectors from embed, records the batch sizes, refuses an
 * empty key and returns no vectors for text containing "unembeddable". Other test classes call
 * create, add and dataFile, and doing so runs this static setup.
 */
package com.solrotra.nmr.aichat.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solrotra.nmr.aichat.model.KnowledgeBase;
import com.solrotra.nmr.aichat.model.VectorChunk;
import com.solrotra.nmr.aichat.utils.StringSplitUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Knowledge bases on the H2 file of the test config folder, with a local embedding server. */
public class KnowledgeBaseManagerTest {

	/**
	 * Seven sample documents, read from the folder named by the aichat.testdata system property.
	 */
	static final String[] DATA_FILES = { "word.docx", "word.doc", "report.pdf", "sheet.xlsx", "sheet.xls",
			"slides.pptx", "slides.ppt" };

	static MockWebServer server;
	/**
	 * Holds the input count of each embedding request, in order; a test clears it before the
	 * upload it measures.
	 */
	static final List<Integer> batchSizes = new ArrayList<>();
	static final KnowledgeBaseManager manager;

	static {
		server = new MockWebServer();
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// A header that trims to just "Bearer" carries no key and gets a 401.
				if ("Bearer".equals(request.getHeader("Authorization").trim())) {
					return new MockResponse().setResponseCode(401).setBody("{\"error\":{\"code\":\"401\",\"message\":\"no key\"}}");
				}
				try {
					JsonNode input = new ObjectMapper().readTree(request.getBody().readUtf8()).get("input");
					batchSizes.add(input.size());
					ObjectNode response = new ObjectMapper().createObjectNode();
					ArrayNode data = response.putArray("data");
					if (input.toString().contains("unembeddable")) { // a batch the model returns no vectors for
						return new MockResponse().setBody(response.toString());
					}
					input.forEach(text -> {
						ArrayNode vector = data.addObject().putArray("embedding");
						for (float v : embed(text.asText())) {
							vector.add(v);
						}
					});
					return new MockResponse().setBody(response.toString());
				} catch (IOException e) {
					return new MockResponse().setResponseCode(500);
				}
			}
		});
		try {
			server.start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("aichat.embedding.url", server.url("/v2/embeddings").toString());
		manager = KnowledgeBaseManager.getInstance();
		for (KnowledgeBase kb : manager.getKBList()) { // left by an earlier run
			manager.deleteVectorChunkByKBId(kb.getId());
			manager.deleteKnowledgeBase(kb.getId());
		}
	}

	/** A bag-of-words vector: texts sharing words are close. */
	static float[] embed(String text) {
		// Example: "Tetramethylsilane is the zero reference." is lower-cased and split on
		// non-alphanumerics. "is" is too short, so tetramethylsilane, the, zero and reference each
		// add 1 at slot floorMod(hashCode, 64), which stays within 0..63 even for a negative hash.
		float[] vector = new float[64];
		for (String word : text.toLowerCase().split("[^a-z0-9]+")) {
			if (word.length() > 2) {
				vector[Math.floorMod(word.hashCode(), 64)] += 1;
			}
		}
		// The constant in the last slot keeps a text with no word longer than two letters from
		// getting an all-zero vector.
		vector[63] += 0.01f;
		return vector;
	}

	@BeforeAll
	static void groupWithAKey() throws IOException {
		// A non-empty key, so the embedding requests pass the dispatcher's key check.
		AIChatConfigManager.getInstance().saveConfigGroup("kb", "Test Provider", "m1", "kbkey", "http://unused");
	}

	@AfterAll
	static void stop() throws IOException {
		server.shutdown();
	}

	@BeforeEach
	void withKey() {
		// Reselected before every test because a test that saves the keyless "nokey" group leaves
		// that group current.
		AIChatConfigManager.getInstance().updateCurrentGroup("kb");
	}

	public static KnowledgeBase create(String name) throws Exception {
		manager.insertKnowledgeBase(new KnowledgeBase(name, "bge-large-en", "", new Date()));
		// Reads the base back by name, so the caller gets the stored id and created time.
		return manager.findKBByKBName(name);
	}

	public static void add(KnowledgeBase kb, File file) {
		manager.processDocuUpload(file, kb, new NullProgressMonitor());
	}

	/** 14000 characters: sixteen chunks, embedded in a batch of 15 and a batch of 1. */
	static String longText() {
		StringBuilder longText = new StringBuilder();
		// Appends numbered lines of 33 to 35 characters until the text reaches 14000 characters.
		for (int i = 0; longText.length() < 14000; i++) {
			longText.append("line ").append(i).append(" of a long spectrum report\n");
		}
		return longText.toString();
	}

	public static File dataFile(String name) {
		return new File(System.getProperty("aichat.testdata"), name);
	}

	@Test
	void createRefusesAnExistingName() throws Exception {
		KnowledgeBase kb = create("kb-create");
		assertNotNull(kb.getId());
		assertNotNull(kb.getCreatedTime());
		assertEquals("bge-large-en", kb.getModelName());
		Exception refused = assertThrows(Exception.class, () -> create("kb-create"));
		assertEquals("The knowledge base name already exists", refused.getMessage());
		Exception notSaved = assertThrows(Exception.class, () -> create("n".repeat(256))); // longer than the name column
		assertEquals("Failed to save the knowledge base", notSaved.getMessage());
	}

	@Test
	void renameThenDeleteWithItsChunks(@TempDir Path dir) throws Exception {
		KnowledgeBase kb = create("kb-rename");
		File notes = Files.writeString(dir.resolve("notes.txt"), "Tetramethylsilane is the zero reference.").toFile();
		add(kb, notes);
		kb.setName("kb-renamed");
		// Renames in place through the id, so the old name no longer finds anything.
		assertTrue(manager.updateKnowledgeBase(kb));
		assertNull(manager.findKBByKBName("kb-rename"));
		assertEquals(List.of("notes.txt"), manager.getkbFileNamesByKBId(manager.findKBByKBName("kb-renamed").getId()));

		// Chunks are deleted first, then the base; after that the old id lists no files.
		assertTrue(manager.deleteVectorChunkByKBId(kb.getId()));
		assertTrue(manager.deleteKnowledgeBase(kb.getId()));
		assertNull(manager.findKBByKBName("kb-renamed"));
		assertTrue(manager.getkbFileNamesByKBId(kb.getId()).isEmpty());
	}

	@Test
	void filesOfEveryTypeAreCutEmbeddedFifteenChunksAtATimeAndRemovable(@TempDir Path dir) throws Exception {
		KnowledgeBase kb = create("kb-files");
		batchSizes.clear();
		add(kb, Files.writeString(dir.resolve("long.txt"), longText()).toFile());
		assertEquals(List.of(15, 1), batchSizes);

		add(kb, Files.writeString(dir.resolve("guide.md"), "# Guide\nDeuterium oxide exchange.").toFile());
		for (String name : DATA_FILES) {
			add(kb, dataFile(name));
		}
		File unsupported = Files.writeString(dir.resolve("data.xyz"), "unsupported").toFile();
		// An unsupported extension throws, and no file name is recorded for it.
		assertThrows(IllegalStateException.class, () -> add(kb, unsupported));
		List<String> names = manager.getkbFileNamesByKBId(kb.getId());
		// long.txt, guide.md and the seven data files.
		assertEquals(9, names.size(), names.toString());
		assertFalse(names.contains("data.xyz"));

		// The first argument is the knowledge base's name, not its id.
		assertTrue(manager.deleteVectorChunkByFileNameAndKBId("kb-files", "word.docx"));
		assertFalse(manager.getkbFileNamesByKBId(kb.getId()).contains("word.docx"));

		// Saving the group with an empty key makes it current, so the server refuses the next
		// upload.
		AIChatConfigManager.getInstance().saveConfigGroup("nokey", "Test Provider", "m1", "", "http://unused");
		File refused = Files.writeString(dir.resolve("refused.txt"), "not embedded").toFile();
		assertThrows(IllegalStateException.class, () -> add(kb, refused));
		assertFalse(manager.getkbFileNamesByKBId(kb.getId()).contains("refused.txt"));
	}

	@Test
	void failedUploadThrowsAndKeepsNoneOfTheDocumentsChunks(@TempDir Path dir) throws Exception {
		KnowledgeBase kb = create("kb-failed");
		File partly = Files.writeString(dir.resolve("partly.txt"), longText() + "unembeddable tail").toFile();
		assertThrows(IllegalStateException.class, () -> add(kb, partly)); // the second batch gets no vectors
		// The first batch of 15 was embedded, yet the file is not listed: an upload keeps all of a
		// document's chunks or none.
		assertTrue(manager.getkbFileNamesByKBId(kb.getId()).isEmpty());

		File notes = Files.writeString(dir.resolve("notes.txt"), "Chloroform shows a singlet.").toFile();
		KnowledgeBase unsaved = new KnowledgeBase("kb-unsaved", "bge-large-en", "", new Date());
		assertThrows(IllegalStateException.class, () -> add(unsaved, notes)); // its chunks cannot be stored
	}

	@Test
	void fixedLengthSplitKeepsTheTailOfTextALittleLongerThanOneChunk() {
		// 23 copies of "word " plus "tail" make 119 characters. Split with 100 and 10, the last
		// segment must still end with "word tail", so the 19 characters past the first 100 are not
		// dropped.
		String text = "word ".repeat(23) + "tail";
		List<String> segments = StringSplitUtil.splitByFixedLength(text, 100, 10);
		assertTrue(segments.get(segments.size() - 1).endsWith("word tail"), segments.toString());
	}

	@Test
	void searchReturnsTheMostSimilarChunksFirstUpToTopK() throws Exception {
		KnowledgeBase kb = create("kb-search");
		for (String name : DATA_FILES) {
			add(kb, dataFile(name));
		}
		// Scores come from the vectors of embed, so the chunk closest to the query's words ranks
		// highest; here that must be the report.pdf passage holding "128 ppm". Results come in
		// descending score, at most topK of them.
		List<VectorChunk> found = manager.findSimilarChunkByKBId(
				manager.getVetorFloat("benzene carbon signal"), kb.getId(), 3);
		assertEquals(3, found.size());
		assertEquals("report.pdf", found.get(0).getDocumentName());
		assertTrue(found.get(0).getScore() >= found.get(1).getScore());
		assertTrue(found.get(1).getScore() >= found.get(2).getScore());
		assertTrue(found.get(0).getContent().contains("128 ppm"));
	}
}
