/*
 * Holds one record for a student, with result number and type, type ID and name, image GUID,
 * school and add time. createObject fills it from a map keyed by upper-case names, overwriting
 * fields in place and returning the same instance.
 */
package com.zensaro.common.models;

import java.util.Map;

public class RecordTeacher {

	/**
	 * Unlike the other models, these fields have no initialisers, so the strings start as null and
	 * the ints as 0 until set.
	 */
	private String AddTime;
	private int id;
	private String ImageGuid;
	private int ResultNumber;
	private int ResultType;
	private String SchoolCode;
	private String StudentCode;
	private String StudentName;
	private int TypeId;
	private String TypeName;

	public String getAddTime() {
		return AddTime;
	}
	public void setAddTIme(String addTIme) {
		AddTime = addTIme;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}

	public String getTypeName() {
		return TypeName;
	}
	public void setTypeName(String typeName) {
		TypeName = typeName;
	}
	public int getTypeId() {
		return TypeId;
	}
	public void setTypeId(int typeId) {
		TypeId = typeId;
	}
	public int getResultNumber() {
		return ResultNumber;
	}
	public void setResultNumber(int resultNumber) {
		ResultNumber = resultNumber;
	}
	public int getResultType() {
		return ResultType;
	}
	public void setResultType(int resultType) {
		ResultType = resultType;
	}
	public String getSchoolCode() {
		return SchoolCode;
	}
	public void setSchoolCode(String schoolCode) {
		SchoolCode = schoolCode;
	}
	public String getStudentCode() {
		return StudentCode;
	}
	public void setStudentCode(String studentCode) {
		StudentCode = studentCode;
	}
	public String getImageGuid() {
		return ImageGuid;
	}
	public void setImageGuid(String imageGuid) {
		ImageGuid = imageGuid;
	}
	public String getStudentName() {
		return StudentName;
	}
	public void setStudentName(String studentName) {
		StudentName = studentName;
	}
	/**
	 * Each string field becomes "" plus the map value, so a missing key yields the text "null"
	 * rather than null: no STUDENTNAME gives "null". A null map throws NullPointerException at the
	 * first get.
	 */
	public RecordTeacher createObject(Map<String, Object> params){
		ImageGuid = ""+ params.get("IMAGEGUID");
		SchoolCode = "" + params.get("SCHOOLCODE");
		StudentCode = ""+ params.get("STUDENTCODE");
		StudentName = ""+ params.get("STUDENTNAME");
		TypeName = ""+ params.get("TYPENAME");
		AddTime = ""+ params.get("ADDTIME");
		// Each int parse has its own try, so a missing or non-numeric value leaves only that field
		// at its previous value. A Double 3.0 becomes "3.0", which parseInt rejects, so id stays
		// unchanged.
		try {
			id = Integer.parseInt(""+ params.get("ID"));
		} catch (Exception e ) {
		}
		try {
			ResultNumber = Integer.parseInt(""+ params.get("RESULTNUMBER"));
		}catch (Exception e) {
		}
		try {
			ResultType = Integer.parseInt(""+ params.get("RESULTTYPE"));
		}catch (Exception e) {
		}
		try {
			TypeId = Integer.parseInt(""+ params.get("TYPEID"));

		} catch (Exception e) {
		}

		return this;
	}
}
