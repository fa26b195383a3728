/*
 * Wraps a BellalinRenderView for MRAID ads and carries the JavaScript bridge that such ads run
 * against. Construction builds the view and sets up its web view. onAdResponse then feeds markup
 * into it, getRenderer exposes it to callers as an AdContainer, and destroyAd tears it down. The
 * bridge script defines window.mraid and window.bellalinMraid, whose methods call a global
 * sdkController, so the page and native code meet only through that object.
 */
package ai.bellalin.rendering

/**
 * The three constructor arguments are plain parameters, not properties. They are used only to
 * build the render view in init and are not kept by this class.
 */
class MraidController(
    placementType: AdContainer.PlacementType,
    adEventListener: AdEventCallback,
    renderingMetaInfo: RenderingMetaInfo
) {

    companion object {
        /**
         * Has an empty body, so calling it has no effect.
         */
        fun noop() {}

        /**
         * Defines window.mraid, reporting version 2.0, and window.bellalinMraid. Every bridge call
         * passes sdkController a namespace string, "mraidBridge" or "bellalinMraidBridge", so
         * native code can tell the two APIs apart. Exceptions are caught and logged to the console
         * rather than thrown into the ad. Getters eval the JSON text that sdkController returns.
         * setResizeProperties rejects a width or height that is not an integer of at least 1 by
         * broadcasting an "error" event, and resize refuses to run until valid properties are
         * stored. Each ${'$'} yields a literal dollar sign in this raw string, so the JavaScript
         * template literals survive.
         */
        const val mraidJs: String = """var isObjValid=function(a){return"undefined"!=typeof a&&null!=a?!0:!1},isFunction=a=>"function"===typeof a,isString=a=>"string"===typeof a;
class MRAIDEventListener{constructor(a){this.event=a;this.listeners=[]}add(a){if(isFunction(a))this.listeners.push(a);else throw`Event listener ${'$'}{a} is not a function`;}remove(a){this.listeners=this.listeners.filter(b=>b!==a)}removeAll(){this.listeners=[]}broadcast(a){this.listeners.forEach(b=>{try{b.apply({},a)}catch(c){console.log("broadcast error: "+c)}})}toString(){var a=[this.event,":"];this.listeners.forEach(b=>{a.push("|",String(b),"|")});return a.join("")}}
class EventListenerBase{constructor(){this.listeners=[]}addEventListener(a,b){try{if("string"==typeof a)this.listeners[a]||(this.listeners[a]=new MRAIDEventListener),this.listeners[a].add(b);else throw`Event name ${'$'}{a} is invalid`;}catch(c){console.log(`addEventListener error: ${'$'}{c}`)}}removeEventListener(a,b){try{let c=this.listeners[a];isObjValid(b)?c.remove(b):c.removeAll()}catch(c){console.log(`removeEventListener error: ${'$'}{c}`)}}broadcastEvent(a){try{for(var b=Array(arguments.length),c=1;c<arguments.length;c++)b[c-
1]=arguments[c];this.listeners[a]?.broadcast(b)}catch(d){console.log(`broadcastEvent ${'$'}{a} error: ${'$'}{d}`)}}}class MRAIDBase extends EventListenerBase{constructor(){super()}getVersion(){return"2.0"}open(a){}createCalendarEvent(a){this.broadcastEvent("error","Method not supported","createCalendarEvent")}}const MRAIDBRIDGE_NAMESPACE="mraidBridge";
class MRAID extends MRAIDBase{constructor(){super();this.orientationProperties={allowOrientationChange:!0,forceOrientation:"none",direction:"right"};this.resizeProps=null}supports(a){console.log(MRAIDBRIDGE_NAMESPACE+" - bridge: supports (MRAID)");if("string"!=typeof a)this.broadcastEvent("error","Supports method expects string parameter","supports");else return"false"!=sdkController.supports(MRAIDBRIDGE_NAMESPACE,a)}useCustomClose(a){try{sdkController.useCustomClose(MRAIDBRIDGE_NAMESPACE,a)}catch(b){console.log(MRAIDBRIDGE_NAMESPACE+
" - use CustomClose: "+b)}}close(){try{sdkController.close(MRAIDBRIDGE_NAMESPACE)}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+" - close: "+a)}}expand(a){try{"undefined"==typeof a&&(a=null),sdkController.expand(MRAIDBRIDGE_NAMESPACE,a)}catch(b){console.log(MRAIDBRIDGE_NAMESPACE+" - executeNativeExpand: "+b+", URL = "+a)}}setExpandProperties(a){try{a?this.props=a:a=null;if("undefined"!=typeof a.lockOrientation&&null!=a.lockOrientation&&"undefined"!=typeof a.orientation&&null!=a.orientation){var b={};
b.allowOrientationChange=!a.lockOrientation;b.forceOrientation=a.orientation;this.setOrientationProperties(b)}sdkController.setExpandProperties(MRAIDBRIDGE_NAMESPACE,this.stringify(a))}catch(c){console.log(MRAIDBRIDGE_NAMESPACE+" - setExpandProperties: "+c+", props = "+a)}}getExpandProperties(){try{return eval("("+sdkController.getExpandProperties(MRAIDBRIDGE_NAMESPACE)+")")}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+" - getExpandProperties: "+a)}}setOrientationProperties(a){try{a?("undefined"!=typeof a.allowOrientationChange&&
(this.orientationProperties.allowOrientationChange=a.allowOrientationChange),"undefined"!=typeof a.forceOrientation&&(this.orientationProperties.forceOrientation=a.forceOrientation)):a=null,sdkController.setOrientationProperties(MRAIDBRIDGE_NAMESPACE,this.stringify(this.orientationProperties))}catch(b){console.log(MRAIDBRIDGE_NAMESPACE+" - setOrientationProperties: "+b+", props = "+a)}}getOrientationProperties(){return{forceOrientation:this.orientationProperties.forceOrientation,allowOrientationChange:this.orientationProperties.allowOrientationChange}}setResizeProperties(a){try{var b=
parseInt(a.width);var c=parseInt(a.height);if(isNaN(b)||isNaN(c)||1>b||1>c)throw"Invalid";a.width=b;a.height=c;this.resizeProps=a;sdkController.setResizeProperties(MRAIDBRIDGE_NAMESPACE,this.stringify(a))}catch(d){this.broadcastEvent("error","Invalid properties.","setResizeProperties")}}getResizeProperties(){try{return eval("("+sdkController.getResizeProperties(MRAIDBRIDGE_NAMESPACE)+")")}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+" - getResizeProperties: "+a)}}open(a){"undefined"==typeof a&&(a=null);
try{sdkController.open(MRAIDBRIDGE_NAMESPACE,a)}catch(b){console.log(MRAIDBRIDGE_NAMESPACE+" - open: "+b)}}getScreenSize(){try{return eval("("+sdkController.getScreenSize(MRAIDBRIDGE_NAMESPACE)+")")}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+" - getScreenSize: "+a)}}getMaxSize(){try{return eval("("+sdkController.getMaxSize(MRAIDBRIDGE_NAMESPACE)+")")}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+" - getMaxSize: "+a)}}getCurrentPosition(){try{return eval("("+sdkController.getCurrentPosition(MRAIDBRIDGE_NAMESPACE)+
")")}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+" - getCurrentPosition: "+a)}}getDefaultPosition(){try{return eval("("+sdkController.getDefaultPosition(MRAIDBRIDGE_NAMESPACE)+")")}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+" - getDefaultPosition: "+a)}}getState(){try{return String(sdkController.getState(MRAIDBRIDGE_NAMESPACE))}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+" - getState: "+a)}}isViewable(){try{return sdkController.isViewable(MRAIDBRIDGE_NAMESPACE)}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+
" - isViewable: "+a)}}getPlacementType(){return sdkController.getPlacementType(MRAIDBRIDGE_NAMESPACE)}playVideo(a){var b="";null!=a&&(b=a);try{sdkController.playVideo(MRAIDBRIDGE_NAMESPACE,b)}catch(c){console.log(MRAIDBRIDGE_NAMESPACE+" - playVideo: "+c)}}stringify(a){if("undefined"===typeof JSON){var b="",c;if("undefined"==typeof a.length)return this.stringifyArg(a);for(c=0;c<a.length;c++)0<c&&(b+=","),b+=this.stringifyArg(a[c]);return b+"]"}return JSON.stringify(a)}stringifyArg(a){var b;var c=typeof a;
var d="";if("number"===c||"boolean"===c)d+=args;else if(a instanceof Array)d=d+"["+a+"]";else if(a instanceof Object){c=!0;d+="{";for(b in a)null!==a[b]&&(c||(d+=","),d=d+'"'+b+'":',c=typeof a[b],d="number"===c||"boolean"===c?d+a[b]:"function"===typeof a[b]?d+'""':a[b]instanceof Object?d+this.stringify(args[i][b]):d+'"'+a[b]+'"',c=!1);d+="}"}else a=a.replace(/\\/g,"\\\\"),a=a.replace(/"/g,'\\"'),d=d+'"'+a+'"';console.log(MRAIDBRIDGE_NAMESPACE+" - json:"+d);return d}resize(){if(null==this.resizeProps)this.broadcastEvent("error",
"Valid resize dimensions must be provided before calling resize","resize");else try{sdkController.resize(MRAIDBRIDGE_NAMESPACE)}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+" - resize called in bridge")}}}var mraid=window.mraid=new MRAID;
class BellalinMraidBase extends EventListenerBase{constructor(){super()}onVideoEvent(){if(1<=arguments.length){if("string"!=typeof arguments[0])throw`Event name ${'$'}{arguments[0]} is invalid`;for(var a=1;a<arguments.length;a++)if("object"!=typeof arguments[a])throw`Event argument ${'$'}{arguments[a]} is invalid`;}else throw"Invalid number of arguments supplied.";}}const CUSTOM_MRAIDBRIDGE_NAMESPACE="bellalinMraidBridge";
class BellalinMraid extends BellalinMraidBase{constructor(){super()}getNetworkType(){try{return sdkController.getNetworkType(CUSTOM_MRAIDBRIDGE_NAMESPACE)}catch(a){return console.log(CUSTOM_MRAIDBRIDGE_NAMESPACE+" - getNetworkType: "+a),-1}}fireAdReady(){try{sdkController.fireAdReady(CUSTOM_MRAIDBRIDGE_NAMESPACE)}catch(a){console.log(CUSTOM_MRAIDBRIDGE_NAMESPACE+" - fireAdReady: "+a)}}fireAdFailed(a){try{sdkController.fireAdFailed(CUSTOM_MRAIDBRIDGE_NAMESPACE,a)}catch(b){console.log(CUSTOM_MRAIDBRIDGE_NAMESPACE+
" - fireAdFailed: "+b)}}onVideoEvent(){try{super.onVideoEvent.apply({},arguments)}catch(c){console.log(CUSTOM_MRAIDBRIDGE_NAMESPACE+" - onVideoEvent: "+c);return}var a=arguments[0],b=arguments[1];try{if(2==arguments.length)sdkController.onVideoEvent(CUSTOM_MRAIDBRIDGE_NAMESPACE,a,this.stringify(b));else sdkController.onVideoEvent(CUSTOM_MRAIDBRIDGE_NAMESPACE,a,null)}catch(c){console.log(CUSTOM_MRAIDBRIDGE_NAMESPACE+" - onVideoEvent: "+c)}}onRewardsUnlocked(){try{sdkController.onRewardsUnlocked(CUSTOM_MRAIDBRIDGE_NAMESPACE)}catch(a){console.log(CUSTOM_MRAIDBRIDGE_NAMESPACE+
" - onRewardsUnlocked: "+a)}}stringify(a){if("undefined"===typeof JSON){var b="",c;if("undefined"==typeof a.length)return this.stringifyArg(a);for(c=0;c<a.length;c++)0<c&&(b+=","),b+=this.stringifyArg(a[c]);return b+"]"}return JSON.stringify(a)}stringifyArg(a){var b;var c=typeof a;var d="";if("number"===c||"boolean"===c)d+=args;else if(a instanceof Array)d=d+"["+a+"]";else if(a instanceof Object){c=!0;d+="{";for(b in a)null!==a[b]&&(c||(d+=","),d=d+'"'+b+'":',c=typeof a[b],d="number"===c||"boolean"===
c?d+a[b]:"function"===typeof a[b]?d+'""':a[b]instanceof Object?d+this.stringify(args[i][b]):d+'"'+a[b]+'"',c=!1);d+="}"}else a=a.replace(/\\/g,"\\\\"),a=a.replace(/"/g,'\\"'),d=d+'"'+a+'"';console.log(CUSTOM_MRAIDBRIDGE_NAMESPACE+" - json:"+d);return d}}var bellalinMraid=window.bellalinMraid=new BellalinMraid;"""

        /**
         * Matches the "2.0" that getVersion returns inside mraidJs, so changing one means changing
         * both.
         */
        const val mraidVersion = "2.0"

    }

    /**
     * Created once in init and never reassigned. The same object backs every later load,
     * getRenderer and destroyAd call.
     */
    private var adRenderer: BellalinRenderView

    /**
     * setupWebView runs in the constructor, right after the view is built. It has therefore always
     * run before any onAdResponse call can reach loadContent.
     */
    init {
        adRenderer = BellalinRenderView(placementType, renderingMetaInfo, adEventListener)
        adRenderer.setupWebView()
    }

    /**
     * Only a String response is loaded as content. A null response or any other type is ignored
     * without a callback or error.
     */
    fun onAdResponse(adResponse: Any?) {
        if (adResponse is String) {
            adRenderer.loadContent(adResponse)
        }
    }

    /**
     * Returns the same render view instance, typed as AdContainer, so callers see only the
     * container API.
     */
    fun getRenderer(): AdContainer = adRenderer

    /**
     * Delegates to the view's destroy. The field is not cleared, so getRenderer still returns the
     * destroyed view afterwards.
     */
    fun destroyAd() {
        adRenderer.destroy()
    }

}
