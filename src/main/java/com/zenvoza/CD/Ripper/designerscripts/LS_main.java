/*
 * Sizes and places named views as fractions of the given width and height, giving a title strip, a
 * scrolling area, a footer label, a bar and two small corner buttons. Each view is looked up by
 * name, so a name missing from the map makes that lookup return null and the following setter call
 * fails. Every value is cast to int, which truncates: with width 1079, a quarter is 269.75 and
 * becomes 269.
 */
package com.zenvoza.CD.Ripper.designerscripts;

import anywheresoftware.b4a.keywords.LayoutBuilder;

import java.util.LinkedHashMap;

public class LS_main{

public static void LS_general(LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views, int width, int height, float scale){
LayoutBuilder.setScaleRate(0.3);
views.get("imageview1").vw.setWidth((int)((width) * 1.0));
views.get("imageview1").vw.setHeight((int)((height) * 1.0));
views.get("imageview1").vw.setLeft((int)((0) * 1.0));
views.get("imageview1").vw.setTop((int)((0) * 1.0));
views.get("label1").vw.setWidth((int)((width) * 1.0));
views.get("label1").vw.setHeight((int)((height) * 0.09));
views.get("label1").vw.setLeft((int)((0) * 1.0));
views.get("label1").vw.setTop((int)((0) * 1.0));
// The scroll view spans from 10% to 85% of the height, leaving a one-percent gap below label1's 9%
// strip.
views.get("scrollview1").vw.setWidth((int)((width) * 1.0));
views.get("scrollview1").vw.setHeight((int)((height) * 0.75));
views.get("scrollview1").vw.setLeft((int)((0) * 1.0));
views.get("scrollview1").vw.setTop((int)((height) * 0.1));
views.get("label2").vw.setWidth((int)((width) * 1.0));
views.get("label2").vw.setHeight((int)((height) * 0.05));
views.get("label2").vw.setLeft((int)((0) * 1.0));
views.get("label2").vw.setTop((int)((height) * 0.85));
views.get("panel1").vw.setWidth((int)((width) * 1.0));
views.get("panel1").vw.setHeight((int)((height) * 0.1));
views.get("panel1").vw.setLeft((int)((0) * 1.0));
// panel1's top is read back from label2, so label2 must already be set; with height 1000 this
// gives 850 + 50 = 900, and the 10% height ends exactly at 1000.
views.get("panel1").vw.setTop((int)((views.get("label2").vw.getTop() + (views.get("label2").vw.getHeight())) * 1.0));
// Buttons one to four each take a quarter of the width, at lefts of 0, 25%, 50% and 75%.
views.get("button1").vw.setWidth((int)((width) * 0.25));
views.get("button1").vw.setHeight((int)((height) * 0.1));
views.get("button1").vw.setLeft((int)((0) * 1.0));
views.get("button1").vw.setTop((int)((0) * 1.0));
views.get("button2").vw.setWidth((int)((width) * 0.25));
views.get("button2").vw.setHeight((int)((height) * 0.1));
views.get("button2").vw.setLeft((int)((width) * 0.25));
views.get("button2").vw.setTop((int)((0) * 1.0));
views.get("button3").vw.setWidth((int)((width) * 0.25));
views.get("button3").vw.setHeight((int)((height) * 0.1));
views.get("button3").vw.setLeft((int)((width) * 0.5));
views.get("button3").vw.setTop((int)((0) * 1.0));
views.get("button4").vw.setWidth((int)((width) * 0.25));
views.get("button4").vw.setHeight((int)((height) * 0.1));
views.get("button4").vw.setLeft((int)((width) * 0.75));
views.get("button4").vw.setTop((int)((0) * 1.0));
// button5 and button6 are 15% wide and 9% tall like label1, sitting at its right and left ends.
views.get("button5").vw.setWidth((int)((width) * 0.15));
views.get("button5").vw.setHeight((int)((height) * 0.09));
views.get("button5").vw.setLeft((int)((width) * 0.85));
views.get("button5").vw.setTop((int)((0) * 1.0));
views.get("button6").vw.setWidth((int)((width) * 0.15));
views.get("button6").vw.setHeight((int)((height) * 0.09));
views.get("button6").vw.setLeft((int)((width) * 0.0));
views.get("button6").vw.setTop((int)((0) * 1.0));

}
}
