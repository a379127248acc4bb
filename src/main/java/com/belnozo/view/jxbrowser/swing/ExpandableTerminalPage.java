package com.belnozo.view.jxbrowser.swing;

import com.jgoodies.binding.beans.Model;

/**
 * Terminal page for the selected device. Its browser stays open beside the other pages.
 */
public class ExpandableTerminalPage extends Model {
}
