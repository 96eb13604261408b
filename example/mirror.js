// Sample mirror library for the stand-in mirroring server: shows the project, as changed by proposals, and the selection.
var TrapezoidMirror = function () {};
TrapezoidMirror.prototype.initializeInPage = function () { this.project = {}; this.fonts = []; this.images = []; };
TrapezoidMirror.prototype.setProject = function (project) { this.project = project; };
TrapezoidMirror.prototype.loadFonts = function (fonts) { this.fonts = this.fonts.concat(fonts); };
TrapezoidMirror.prototype.loadImages = function (images) { this.images = this.images.concat(images); };
TrapezoidMirror.prototype.applyProposal = function (proposal) { Object.assign(this.project, proposal); this.render(); };
TrapezoidMirror.prototype.updateSelectedPageArtboard = function (page, artboard) { this.selection = page + '/' + artboard; this.render(); };
TrapezoidMirror.prototype.render = function () {
  document.body.textContent = JSON.stringify({ project: this.project, selection: this.selection,
    fonts: this.fonts.length, images: this.images.length });
};
