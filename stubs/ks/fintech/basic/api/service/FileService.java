// Stand-in for the maker's basic library (ks.fintech.basic.api), written from its callers.
package ks.fintech.basic.api.service;

import java.util.List;

import ks.fintech.basic.api.model.CustomFile;

/**
 * The file service (bean "dwl_fileService"). No implementation is declared, so its caller reads
 * the files with SQL instead.
 */
public interface FileService {

	/**
	 * The files attached to the objects.
	 */
	List<CustomFile> getFilesByObjIds(String[] objectIds);
}
