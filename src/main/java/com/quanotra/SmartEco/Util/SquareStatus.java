package com.quanotra.SmartEco.Util;

/**
 * The status a content square is shown with, handed to the content presenters.
 */
public class SquareStatus {
}
