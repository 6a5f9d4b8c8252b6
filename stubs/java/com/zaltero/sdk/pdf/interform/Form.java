// Stand-in for the PDF SDK's interactive form (the PDF renderer SDK is not served by any
// registry). The app only passes it along; it holds nothing.
package com.zaltero.sdk.pdf.interform;

public class Form {
}
