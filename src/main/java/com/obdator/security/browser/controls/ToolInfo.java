/*
 * Holds one toolbar tool: its display name, resolved from a string resource, its preference name,
 * and an order that compareTo sorts by and that can be changed. Tools named PREF_TOOLBAR_BACK and
 * PREF_TOOLBAR_FORWARD are flagged to show on the left, and back is also flagged to show first.
 */
package com.obdator.security.browser.controls;

import android.content.Context;

public class ToolInfo implements Comparable<ToolInfo>
{
   private final String m_name;
   private int m_order;
   private final String m_prefName;
   private final boolean m_showOnLeft;
   private final boolean m_showFirst;

   ToolInfo(Context ctx, int resourceNameId, String prefName, int order)
   {
      m_name = ctx.getResources().getString(resourceNameId);
      m_order = order;
      m_prefName = prefName;
      m_showOnLeft = prefName.equals("PREF_TOOLBAR_BACK") || prefName.equals("PREF_TOOLBAR_FORWARD");
      m_showFirst = m_showOnLeft && prefName.equals("PREF_TOOLBAR_BACK");
   }

   public String getName()
   {
      return m_name;
   }

   public int getOrder()
   {
      return m_order;
   }

   public void setOrder(int order)
   {
      m_order = order;
   }

   public String getPrefName()
   {
      return m_prefName;
   }

   public boolean showOnLeft()
   {
      return m_showOnLeft;
   }

   public boolean showFirst()
   {
      return m_showFirst;
   }

   @Override
   public int compareTo(ToolInfo another)
   {
      // Ascending by order: comparing order 2 with order 5 gives -3, so order 2 sorts first.
      return m_order - another.m_order;
   }

}
