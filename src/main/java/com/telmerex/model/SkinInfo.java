/*
 * Table row for a skin: its description, file URL, size, preview picture, version and server
 * skinId, plus a local autoincrement id.
 */
package com.telmerex.model;

import com.telmerex.globalLibrary.database.annotation.Column;
import com.telmerex.globalLibrary.database.annotation.Table;

@Table
public class SkinInfo {
	@Column
	public String desc;
	@Column
	public String fileUrl;
	@Column
	public String name;
	@Column
	public String previewPic;// 预览图
	@Column
	public String version;
	@Column
	public int fileSize;
	@Column
	public int skinId;// 主题ID

	@Column(autoincrement = true)
	public int id;

	@Override
	public String toString() {
		// version is the one column that toString leaves out.
		return "SkinInfo [desc=" + desc + ", fileUrl=" + fileUrl + ", name="
				+ name + ", previewPic=" + previewPic + ", fileSize="
				+ fileSize + ", skinId=" + skinId + ", id=" + id + "]";
	}

}
