// Editor page of WebEditView: edits #editor with document.execCommand and reports to the
// "android" bridge: content (onChange), selection state (onState), undo state (onUndo), clicks.
var lastImg = null;

function editor() {
    return document.getElementById('editor');
}

function changed() {
    android.onChange(editor().innerHTML);
    android.onUndo(document.queryCommandEnabled('undo'), document.queryCommandEnabled('redo'));
}

function toHex(color, def) {
    var m = (color || '').match(/\d+(\.\d+)?/g);
    if (color && color.charAt(0) == '#') return color;
    if (!m || m.length < 3 || (m.length > 3 && parseFloat(m[3]) == 0)) return def;
    return '#' + m.slice(0, 3).map(function (v) {
        return ('0' + parseInt(v).toString(16)).slice(-2);
    }).join('');
}

function reportState() {
    var names = {bold: 'BOLD', italic: 'ITALIC', underline: 'UNDERLINE', strikeThrough: 'STRIKETHROUGH',
        subscript: 'SUBSCRIPT', superscript: 'SUPERSCRIPT'};
    var types = [];
    for (var c in names)
        if (document.queryCommandState(c)) types.push(names[c]);
    android.onState(types.join(','), document.queryCommandValue('fontSize') || '3',
        toHex(document.queryCommandValue('foreColor'), '#000000'),
        toHex(document.queryCommandValue('hiliteColor'), '#FFFFFF'));
}

function setHtml(html) {
    // Not reported back: WebEditView keeps the HTML as set, which the editors compare with what
    // they set (the remark's placeholder); innerHTML would come back rewritten.
    editor().innerHTML = html;
}

function focusEditor() {
    editor().focus();
}

function command(name, value) {
    editor().focus();
    document.execCommand(name, false, value);
    changed();
    reportState();
}

function insertText(text) {
    command('insertText', text);
}

function insertTodo() {
    command('insertHTML', "<input type='checkbox'/>&nbsp;");
}

function insertImage(url, alt) {
    var img = document.createElement('img');
    img.setAttribute('tag', 'attAnnex');
    img.setAttribute('src', url);
    img.setAttribute('alt', alt);
    img.className = 'img-responsive';
    command('insertHTML', img.outerHTML + '<br/>');
}

function deleteImage() {
    if (lastImg && lastImg.parentNode) lastImg.parentNode.removeChild(lastImg);
    lastImg = null;
    changed();
}

function refreshImage(url) {
    var path = url.split('?')[0];
    var imgs = editor().getElementsByTagName('img');
    for (var i = 0; i < imgs.length; i++) {
        if (imgs[i].getAttribute('src').split('?')[0] == path)
            imgs[i].setAttribute('src', path + '?t=' + Math.random());
    }
    changed();
}

document.addEventListener('DOMContentLoaded', function () {
    var e = editor();
    e.addEventListener('input', changed);
    e.addEventListener('keyup', reportState);
    e.addEventListener('click', function (event) {
        var t = event.target;
        if (t.tagName == 'IMG') {
            lastImg = t;
            android.onClick(t.getAttribute('src'), '', 'Image');
            return;
        }
        if (t.tagName == 'INPUT' && t.type == 'checkbox') {
            // The checked state is kept as an attribute so that it stays in the saved HTML.
            if (t.checked) t.setAttribute('checked', 'checked'); else t.removeAttribute('checked');
            changed();
        }
        var a = t.closest('a');
        if (a) {
            event.preventDefault();
            android.onClick(a.getAttribute('href'), a.textContent, 'Link');
            return;
        }
        reportState();
        android.onClick('', '', 'Text');
    });
});
