// Plain stand-in for the OM SDK service script (omsdk-v1.js), which cannot be had here; it measures nothing.
(function () {
    "use strict";
})();
