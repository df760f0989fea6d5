/*
 * Checks that the product tag is read trimmed from wb/system/productTag under a temporary webapp
 * root, and that without that file it comes back as 1 and the file is written with "1".
 */
package com.wb.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wb.WebRootCopy;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

public class ProductTagOperatorTest {
	@Test
	void tagComesFromItsFileElseFromVarJsonWhichThenSeedsTheFile() throws Exception {
		File root = WebRootCopy.make();
		try {
			File file = new File(root, "wb/system/productTag");
			FileUtils.writeStringToFile(file, " 7\n", StandardCharsets.UTF_8);
			ProductTagOperator.refreshProductTag();
			assertEquals(7, ProductTagOperator.readProductTag());

			file.delete();
			ProductTagOperator.refreshProductTag();
			assertEquals(1, ProductTagOperator.readProductTag());
			assertEquals("1", FileUtils.readFileToString(file, StandardCharsets.UTF_8));
		} finally {
			WebRootCopy.drop(root);
			// Refreshes again after the temporary root is dropped, so the tag no longer reflects
			// the copied file.
			ProductTagOperator.refreshProductTag();
		}
	}
}
