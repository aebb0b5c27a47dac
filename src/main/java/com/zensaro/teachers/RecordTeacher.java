/*
 * Holds one record with string and int fields, filled from a map with upper-case keys by
 * createObject. That method writes into this instance and returns it, so new
 * RecordTeacher().createObject(map) gives a populated object.
 */
package com.zensaro.teachers;

import java.util.Map;

/**
 * 老师考勤管理
 *
 */
public class RecordTeacher {
	private int ResultNumber,ResultType,TypeId,id;
	private String ImageGuid,SchoolCode,StudentName,TypeName,StudentCode,AddTime;
	

	public String getAddTime() {
		return AddTime;
	}

	public void setAddTIme(String addTIme) {
		this.AddTime = addTIme;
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
		this.TypeName = typeName;
	}

	public int getTypeId() {
		return TypeId;
	}

	public void setTypeId(int typeId) {
		this.TypeId = typeId;
	}

	

	public int getResultNumber() {
		return ResultNumber;
	}

	public void setResultNumber(int resultNumber) {
		this.ResultNumber = resultNumber;
	}

	public int getResultType() {
		return ResultType;
	}

	public void setResultType(int resultType) {
		this.ResultType = resultType;
	}

	public String getSchoolCode() {
		return SchoolCode;
	}

	public void setSchoolCode(String schoolCode) {
		this.SchoolCode = schoolCode;
	}

	public String getStudentCode() {
		return StudentCode;
	}

	public void setStudentCode(String studentCode) {
		this.StudentCode = studentCode;
	}

	public String getImageGuid() {
		return ImageGuid;
	}

	public void setImageGuid(String imageGuid) {
		this.ImageGuid = imageGuid;
	}

	public String getStudentName() {
		return StudentName;
	}

	public void setStudentName(String studentName) {
		this.StudentName = studentName;
	}

	public RecordTeacher() {

	}

	public RecordTeacher createObject(Map<String, Object> params) {

		// Every string field is built by concatenation, so a missing key is stored as the text
		// "null", never as Java null.
		ImageGuid =""+params.get("IMAGEGUID");
		SchoolCode =""+params.get("SCHOOLCODE");
		StudentCode =""+params.get("STUDENTCODE");
		StudentName =""+params.get("STUDENTNAME");
		TypeName=""+params.get("TYPENAME");
		AddTime=""+params.get("ADDTIME");

		 // Each number is parsed on its own, and any failure is ignored. For example, if "ID" is
		 // absent, the parser gets "null", throws NumberFormatException, and id keeps its previous
		 // value (0 on a new object).
		 try {
			id=Integer.parseInt(""+params.get("ID")) ;
		} catch (Exception e) {
		}
		 try {
				ResultNumber=Integer.parseInt(""+params.get("RESULTNUMBER")) ;
			} catch (Exception e) {
			}
		 try {
			ResultType=Integer.parseInt(""+params.get("RESULTTYPE")) ;
		} catch (Exception e) {
		}
		 try {
				TypeId=Integer.parseInt(""+params.get("TYPEID")) ;
			} catch (Exception e) {
			}
		 

		// Returns the same instance so the call can be chained after the constructor.
		return this;
	}

	

}
