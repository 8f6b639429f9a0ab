/*
 * Draws a clickable suggestion list above the chat input, driven by Forge screen events. Every
 * draw, key and mouse event first calls refresh, which parses the text with
 * CommandSuggestionEngine and caches the context and visible list in static fields that all
 * handlers share. Arrow keys move the highlight, and Tab or a click writes the choice back into
 * the field. A Tab the overlay does not handle is left to vanilla, and later draws pass vanilla's
 * result list to the engine through observe.
 */
package com.lanrorex.slo1122.client;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public final class CommandSuggestionOverlay {
    /**
     * The reflected fields are looked up once; lastGui, lastInput and lastRevision decide whether
     * refresh can reuse shown.
     */
    private static Field inputField, vanillaMatchesField; private static boolean reflectionAttempted; private static GuiChat lastGui; private static String lastInput=null; private static long lastRevision=-1L;
    private static CommandSuggestionEngine.Context context; private static final List<String> shown=new ArrayList<String>(); private static int selection=-1, x, y, width; private static final int LINE=12;
    /**
     * One outstanding vanilla Tab: its parsed context, the screen it came from, when it was
     * pressed, and the match list seen at that moment.
     */
    private static CommandSuggestionEngine.Context pendingVanillaTab; private static GuiChat pendingGui; private static long pendingAtMs; private static String previousTabResults;
    private CommandSuggestionOverlay() {}
    public static void register(){MinecraftForge.EVENT_BUS.register(new CommandSuggestionOverlay());}

    private static GuiTextField input(GuiChat gui){
        try{
            // Only one lookup attempt is made, even if it throws, so a missing field leaves
            // inputField null and every later call returns null.
            if(!reflectionAttempted){reflectionAttempted=true;inputField=ReflectionHelper.findField(GuiChat.class,"inputField","field_146415_a");inputField.setAccessible(true);
                try{vanillaMatchesField=ReflectionHelper.findField(GuiChat.class,"foundPlayerNames","field_146412_t");vanillaMatchesField.setAccessible(true);}catch(RuntimeException ignored){}}
            return inputField==null?null:(GuiTextField)inputField.get(gui);
        }catch(RuntimeException ignored){return null;}catch(IllegalAccessException ignored){return null;}
    }
    /**
     * Yields null rather than a partial list when the field is absent, not a List, longer than 128
     * entries, or holds any non-String.
     */
    @SuppressWarnings("unchecked")private static List<String> readVanillaMatches(GuiChat gui){if(vanillaMatchesField==null)return null;try{Object raw=vanillaMatchesField.get(gui);if(!(raw instanceof List))return null;List<?> values=(List<?>)raw;if(values.size()>128)return null;List<String> names=new ArrayList<String>(values.size());for(Object value:values){if(!(value instanceof String))return null;names.add((String)value);}return names;}catch(Exception ignored){return null;}}
    /**
     * Learns only on the screen the Tab was pressed on and within 3000 ms; an empty list, or one
     * equal to the snapshot taken at Tab time, keeps waiting for vanilla's new results, and one
     * observe clears the pending Tab.
     */
    private static void learnFromVanillaTab(GuiChat gui){if(pendingVanillaTab==null||gui!=pendingGui)return;if(System.currentTimeMillis()-pendingAtMs>3000){pendingVanillaTab=null;return;}List<String> matches=readVanillaMatches(gui);if(matches==null||matches.isEmpty())return;String signature=matches.toString();if(signature.equals(previousTabResults))return;CommandSuggestionEngine.observe(pendingVanillaTab,matches);pendingVanillaTab=null;previousTabResults=signature;}

    private static boolean refresh(GuiChat gui){
        if(!CommandSuggestionSettings.enabled){shown.clear();return false;}
        GuiTextField field=input(gui); if(field==null){shown.clear();return false;}
        // The list is hidden unless func_146198_h() sits at the end of the text.
        String raw=field.func_146179_b(); if(field.func_146198_h()!=raw.length()){shown.clear();return false;}
        long rev=CommandSuggestionEngine.revision();
        // Same screen, text and engine revision: reuse shown without reparsing.
        if(gui==lastGui&&raw.equals(lastInput)&&rev==lastRevision)return !shown.isEmpty();
        // The highlight resets on new text or a new screen but survives a revision change, then is
        // clamped below.
        if(gui!=lastGui||!raw.equals(lastInput))selection=-1; lastGui=gui;lastInput=raw;lastRevision=rev;context=CommandSuggestionEngine.parse(raw);
        @SuppressWarnings({"unchecked","rawtypes"}) Iterable<String> roots=null; if(context!=null&&context.root){try{@SuppressWarnings("unchecked")Map<String,?> commands=ClientCommandHandler.instance.func_71555_a();roots=commands.keySet();}catch(RuntimeException ignored){}}
        // At least two suggestions are requested even if maxSuggestions is lower.
        shown.clear(); shown.addAll(CommandSuggestionEngine.complete(context,roots,Math.max(2,CommandSuggestionSettings.maxSuggestions)));
        if(selection>=shown.size())selection=-1; return !shown.isEmpty();
    }

    @SubscribeEvent public void draw(GuiScreenEvent.DrawScreenEvent.Post event){
        if(!(event.getGui() instanceof GuiChat))return; GuiChat gui=(GuiChat)event.getGui(); learnFromVanillaTab(gui); if(!refresh(gui))return; Minecraft mc=Minecraft.func_71410_x(); width=100;
        // The box is at least 100 wide and stacks upward from above the input line; with
        // field_146295_m 240 and three entries, y = 240-15-36-4 = 185.
        for(String s:shown)width=Math.max(width,mc.field_71466_p.func_78256_a(s)+12); x=3;y=gui.field_146295_m-15-shown.size()*LINE-4;
        GlStateManager.func_179140_f();Gui.func_73734_a(x-1,y-1,x+width+1,y+shown.size()*LINE+1,0xDD141824);
        for(int i=0;i<shown.size();i++){int yy=y+i*LINE;if(selection==i)Gui.func_73734_a(x,yy,x+width,yy+LINE,0xAA536A91);mc.field_71466_p.func_175063_a(shown.get(i),x+4,yy+2,0xEEEEEE);}
    }

    private static void complete(GuiChat gui){
        if(shown.isEmpty()||context==null)return; GuiTextField input=input(gui); if(input==null)return;
        // The clamp maps a selection of -1 to the first entry; nulling lastInput forces the next
        // refresh to reparse the new text.
        int selected=Math.max(0,Math.min(selection,shown.size()-1)); input.func_146180_a(context.insert(shown.get(selected))); input.func_146202_e();
        lastInput=null;selection=-1;shown.clear();
    }

    @SubscribeEvent public void key(GuiScreenEvent.KeyboardInputEvent.Pre event){
        if(!(event.getGui() instanceof GuiChat)||!Keyboard.getEventKeyState())return; GuiChat gui=(GuiChat)event.getGui(); boolean visible=refresh(gui); int key=Keyboard.getEventKey();
        // Down from no selection lands on 0 and wraps past the end; Up from no selection jumps to
        // the last entry. Handled keys are cancelled so chat does not also react.
        if(visible&&key==Keyboard.KEY_DOWN){selection=(selection+1)%shown.size();event.setCanceled(true);}
        else if(visible&&key==Keyboard.KEY_UP){selection=selection<0?shown.size()-1:(selection+shown.size()-1)%shown.size();event.setCanceled(true);}
        else if(visible&&key==Keyboard.KEY_TAB&&selection>=0){complete(gui);event.setCanceled(true);}
        // Unhandled tab: remember the context so vanilla's own completion results can be learned
        else if(key==Keyboard.KEY_TAB&&context!=null){pendingVanillaTab=context;pendingGui=gui;pendingAtMs=System.currentTimeMillis();List<String> old=readVanillaMatches(gui);previousTabResults=old==null?null:old.toString();}
    }

    @SubscribeEvent public void mouse(GuiScreenEvent.MouseInputEvent.Pre event){
        if(!(event.getGui() instanceof GuiChat)||!Mouse.getEventButtonState()||Mouse.getEventButton()!=0)return; GuiChat gui=(GuiChat)event.getGui(); if(!refresh(gui))return;
        // Convert raw window coordinates to scaled GUI coordinates
        Minecraft mc=Minecraft.func_71410_x(); ScaledResolution scale=new ScaledResolution(mc); int mx=Mouse.getEventX()*scale.func_78326_a()/mc.field_71443_c; int my=scale.func_78328_b()-Mouse.getEventY()*scale.func_78328_b()/mc.field_71440_d-1;
        // The Y axis is flipped from the window's bottom origin, e.g. a 480-high window scaled to
        // 240 maps event Y 100 to 240-50-1 = 189; a hit selects row (my-y)/LINE and completes it.
        if(mx>=x&&mx<x+width&&my>=y&&my<y+shown.size()*LINE){selection=(my-y)/LINE;complete(gui);event.setCanceled(true);}
    }
}
