/*
 * Declares a public service class with no fields or methods.
 */
package com.quatedex.demo.service;

public class DemoService {

}
