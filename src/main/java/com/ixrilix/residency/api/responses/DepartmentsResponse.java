/*
 * Gson model of the departments answer: the envelope comes from MessagingApiItem, and the list
 * stays null if "departments" is absent.
 */
package com.ixrilix.residency.api.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ixrilix.residency.messaging.MessagingApiItem;
import com.ixrilix.residency.model.Department;

import java.util.ArrayList;

public class DepartmentsResponse extends MessagingApiItem {

	@Expose
	@SerializedName("departments")
	private ArrayList<Department> departments;

	public ArrayList<Department> getDepartments() {
		return departments;
	}
}
