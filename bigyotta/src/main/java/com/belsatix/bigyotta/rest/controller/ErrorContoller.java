/*
 * Declares an empty class with no fields or methods.
 */
package com.belsatix.bigyotta.rest.controller;

public class ErrorContoller {

}
