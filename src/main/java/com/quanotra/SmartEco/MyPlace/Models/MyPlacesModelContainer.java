package com.quanotra.SmartEco.MyPlace.Models;

/**
 * Holds the models of the My Places screens while the application lives.
 */
public class MyPlacesModelContainer {
}
