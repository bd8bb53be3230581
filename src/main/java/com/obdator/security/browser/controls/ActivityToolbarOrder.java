/*
 * Lets the user reorder the configured toolbar tools: pick one in a radio group, then move it to
 * the top, up, down or to the bottom. Each button's id is its starting position and its tag is the
 * ToolInfo it stands for; moving a tool only changes the button's position in the group. When the
 * activity pauses, save turns each position into that tool's order and ToolbarTools.saveOrder
 * stores the result. With fewer than two tools the activity finishes at once.
 */
package com.obdator.security.browser.controls;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obdator.security.browser.R;

public class ActivityToolbarOrder extends Activity
{
   private ToolbarTools m_toolbarTools;
   private RadioGroup m_toolbarGroup;
   private ImageView m_top;
   private ImageView m_up;
   private ImageView m_down;
   private ImageView m_bottom;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      m_toolbarTools = new ToolbarTools(this, false);

      // The group field is still null here; after finish is called in onCreate, the activity goes
      // straight to destruction without onPause, so save never runs on it.
      if (m_toolbarTools.size() < 2)
      {
         // Nothing to rearrange
         setResult(RESULT_CANCELED);
         finish();
         return;
      }

      setContentView(R.layout.activity_toolbar_order);

      // Add list of configured buttons.

      m_toolbarGroup = (RadioGroup) findViewById(R.id.toolbar_order_tool_group);
      int i = 0;

      for (ToolInfo toolInfo : m_toolbarTools.getTools())
      {
         RadioButton button = new RadioButton(this);
         button.setText(toolInfo.getName());
         // Ids run from 0 to n-1 and stay with their button when it moves, so check(id) can select
         // it again after a move.
         button.setId(i++);
         button.setTag(toolInfo);
         m_toolbarGroup.addView(button);
      }
      if (i > 0)
      {
         // Index 0 works as an id only because the first button was given id 0.
         m_toolbarGroup.check(0);  // check first tool
      }
      m_toolbarGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
      {
         @Override
         public void onCheckedChanged(RadioGroup group, int checkedId)
         {
            setButtonState();
         }
      });

      m_top = (ImageView) findViewById(R.id.toolbar_order_top);
      m_up = (ImageView) findViewById(R.id.toolbar_order_up);
      m_down = (ImageView) findViewById(R.id.toolbar_order_down);
      m_bottom = (ImageView) findViewById(R.id.toolbar_order_bottom);
      setButtonState();
   }

   @Override
   public void onPause()
   {
      super.onPause();

      save();
   }

   public void onTop(View v)
   {
      int childIndex = getCheckedItemIndex();

      if (childIndex != -1)
      {
         RadioButton checkedChild = (RadioButton) m_toolbarGroup.getChildAt(childIndex);
         moveItem(checkedChild, 0);
      }
   }

   public void onUp(View v)
   {
      int childIndex = getCheckedItemIndex();

      if (childIndex != -1 && childIndex > 0)
      {
         RadioButton checkedChild = (RadioButton) m_toolbarGroup.getChildAt(childIndex);
         moveItem(checkedChild, childIndex - 1);
      }
   }

   public void onDown(View v)
   {
      int childIndex = getCheckedItemIndex();
      // The last valid index, not the count; with 4 buttons it is 3, so Down works for indexes 0
      // to 2.
      int numChildren = m_toolbarGroup.getChildCount() - 1;

      if (childIndex != -1 && childIndex < numChildren)
      {
         RadioButton checkedChild = (RadioButton) m_toolbarGroup.getChildAt(childIndex);
         moveItem(checkedChild, childIndex + 1);
      }
   }

   public void onBottom(View v)
   {
      int childIndex = getCheckedItemIndex();

      if (childIndex != -1)
      {
         RadioButton checkedChild = (RadioButton) m_toolbarGroup.getChildAt(childIndex);
         // -1 tells moveItem to append the button at the end.
         moveItem(checkedChild, -1);
      }
   }

   private void setButtonState()
   {
      int numChildren = m_toolbarGroup.getChildCount();
      int childIndex = getCheckedItemIndex();
      // E.g. 4 buttons with index 0 checked: hasPrevious is false and hasNext true, so only Down
      // and Bottom are enabled. With nothing checked (-1), hasNext is also true.
      boolean hasPrevious = numChildren > 1 && childIndex > 0;
      boolean hasNext = numChildren > 1 && childIndex < numChildren - 1;

      m_top.setEnabled(hasPrevious);
      m_up.setEnabled(hasPrevious);
      m_down.setEnabled(hasNext);
      m_bottom.setEnabled(hasNext);
   }

   private int getCheckedItemIndex()
   {
      if (m_toolbarGroup == null)
      {
         return -1;
      }

      int numChildren = m_toolbarGroup.getChildCount();

      if (numChildren == 0)
      {
         return -1;
      }

      for (int i = 0; i < numChildren; i++)
      {
         if (((RadioButton) m_toolbarGroup.getChildAt(i)).isChecked())
         {
            return i;
         }
      }

      return -1;
   }

   private void moveItem(RadioButton checkedChild, int index)
   {
      m_toolbarGroup.removeView(checkedChild);

      if (index >= 0)
      {
         m_toolbarGroup.addView(checkedChild, index);
      }
      else
      {
         m_toolbarGroup.addView(checkedChild);
      }
      // Removing the view drops its checked state, so it is checked again by its id; this also
      // fires the change listener.
      m_toolbarGroup.check(checkedChild.getId()); // was removed, must re-check

      setButtonState();
   }

   private void save()
   {
      int i = 0;
      int numChildren = m_toolbarGroup.getChildCount();

      for (; i < numChildren; i++)
      {
         RadioButton child = (RadioButton) m_toolbarGroup.getChildAt(i);
         ToolInfo tool = (ToolInfo) child.getTag();
         // The order becomes the visible position, 0 to n-1, whatever the order was before.
         tool.setOrder(i);
      }

      m_toolbarTools.saveOrder();
   }
}
