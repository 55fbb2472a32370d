/*
 * Serializable entry for a picture grid. It is either the add-button entry, made with a boolean
 * and no path, or a picture made from a path with isAdd false. A separate selection flag is
 * carried alongside. Both setAdd and setIsAdd write the same field.
 */
package cn.evnerex.com.midan.bean;

import java.io.Serializable;

public class PictureChoise implements Serializable{

	public void setAdd(boolean add) {
		isAdd = add;
	}

	public boolean isChoise() {
		return isChoise;
	}

	public void setChoise(boolean choise) {
		isChoise = choise;
	}

	private boolean isAdd;			//判断是否为添加按钮
	private String path;			//图片路径
	private boolean isChoise;		//判断是否被选中
	public PictureChoise(boolean isAdd){
		this.isAdd = isAdd;
	}
	/**
	 * An entry built from a path is never the add button.
	 */
	public PictureChoise(String path){
		this.path = path;
		isAdd = false;
	}
	public boolean isAdd(){
		return isAdd;
	}
	public void setIsAdd(boolean isAdd){
		this.isAdd = isAdd;
	}
	public String getPath(){
		return path;
	}
	public void setPath(String path){
		this.path = path;
	}
}
